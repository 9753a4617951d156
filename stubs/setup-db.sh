#!/usr/bin/env bash
# Stand-in for the CUE appliance's database: starts the local PostgreSQL cluster and makes the
# database cue (user cue, password cue) anew with the CUE's tables (stubs/cue/src/main/sql) and the
# UMG tables (common/src/main/sql). Run as root or as the postgres user.
set -euo pipefail
cd "$(dirname "$0")/.."
ver=$(ls /usr/lib/postgresql | sort -n | tail -1)
if ! pg_lsclusters -h | grep -q online; then
  pg_lsclusters -h | grep -q . || pg_createcluster "$ver" main
  pg_ctlcluster "$ver" main start
fi
as_pg() { if [ "$(id -un)" = postgres ]; then "$@"; else su postgres -c "$(printf '%q ' "$@")"; fi; }
as_pg psql -q -v ON_ERROR_STOP=1 <<'SQL'
drop database if exists cue;
do $$ begin if not exists (select from pg_roles where rolname = 'cue') then create role cue login password 'cue'; end if; end $$;
create database cue owner cue;
SQL
PGPASSWORD=cue psql -q -v ON_ERROR_STOP=1 -h localhost -U cue -d cue \
  -f stubs/cue/src/main/sql/cue.sql -f common/src/main/sql/umg.sql
echo "database cue ready"
