-- UMG tables of the CUE database

-- one row per messaging gateway: idx 0 primary, 1 secondary
create table umg_gateway (
    idx           integer primary key,
    location_id   varchar(64),
    guid          varchar(128),
    last_ccn      bigint default 0,
    last_ccn_date timestamp
);

-- the directory sent to the gateway: lloc (the local location) and one row per mailbox owner;
-- type is the change not sent yet (0 none, 255 a new mailbox, 1 name, 2 spoken name, 256 location)
create table umg_directory (
    id        varchar(64) primary key,
    extension varchar(64),
    type      integer default 255
);

-- extensions of the mailboxes deleted since the last exchange
create table umg_del_directory (
    extension varchar(64)
);

create function umg_directory_deleted() returns trigger as $$
begin
    insert into umg_del_directory (extension) values (old.extension);
    return old;
end;
$$ language plpgsql;

create trigger umg_directory_delete after delete on umg_directory
    for each row execute function umg_directory_deleted();

-- the local location as last sent
create table umg_local_location (
    id           varchar(64),
    phone_prefix varchar(64),
    email_domain varchar(128),
    broadcast_id varchar(64)
);

-- 1: take the active gateway's change number
create sequence use_umg_ccn_flag_seq minvalue 0 start 0;
