#!/usr/bin/env bash
# Starts the PostgreSQL server that stands in for PolarDB on localhost:PORT, as the postgres user,
# unless one already answers there. Its cluster lives in /tmp/polardb-standin-PORT (trust auth).
# Usage: stubs/pg-standin.sh PORT [fresh]   (fresh: stop it and start over from an empty cluster)
set -euo pipefail
port=$1
cd /tmp  # the postgres user may not be able to read the caller's folder
bin=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)
dir=/tmp/polardb-standin-$port
as_pg() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }
if [ "${2:-}" = fresh ] && [ -s "$dir/PG_VERSION" ]; then
    as_pg "$bin/pg_ctl" -D "$dir" -m immediate stop >/dev/null 2>&1 || true
    rm -rf "$dir"
fi
if "$bin/pg_isready" -q -h localhost -p "$port"; then
    exit 0
fi
if [ ! -s "$dir/PG_VERSION" ]; then
    mkdir -p "$dir"
    [ "$(id -u)" = 0 ] && chown postgres: "$dir"
    as_pg "$bin/initdb" -D "$dir" -A trust -U postgres >/dev/null
fi
as_pg "$bin/pg_ctl" -D "$dir" -l "$dir/server.log" -w \
    -o "-p $port -k /tmp -c listen_addresses=localhost" start >/dev/null
