-- Stand-in for the CUE appliance: its own tables that the project uses. Not the product.

-- network locations; type 4096 marks one cached from a messaging gateway
create table remote_location (
    id           varchar(64) primary key,
    type         integer,
    email_domain varchar(128),
    phone_prefix varchar(64),
    broadcast_id varchar(64),
    description  varchar(256)
);

-- the change number of the CUE's directory
create sequence cue_cn_seq minvalue 0 start 0;
