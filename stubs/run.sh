#!/usr/bin/env bash
# Runs the tool against the stand-ins: builds if needed, starts the PostgreSQL stand-in for PolarDB
# on the port of the config's dest_url, creates the destination database with polardb-sys.sql,
# loads the try's own SQL into the Oracle stand-in (H2) and into the destination, then runs the
# built jar with the stand-ins ahead of it on the classpath.
# Usage: stubs/run.sh [--config=FILE] [--source-sql=FILE] [--dest-sql=FILE] [--fresh] STEP...
#   --config      default stubs/config.yml
#   --fresh       start both stand-ins over from empty (a new PostgreSQL cluster, a new H2 file)
set -euo pipefail
cd "$(dirname "$0")/.."
config=stubs/config.yml source_sql= dest_sql= fresh= steps=()
for arg in "$@"; do
    case $arg in
        --config=*) config=${arg#*=} ;;
        --source-sql=*) source_sql=$(realpath "${arg#*=}") ;;
        --dest-sql=*) dest_sql=$(realpath "${arg#*=}") ;;
        --fresh) fresh=1 ;;
        *) steps+=("$arg") ;;
    esac
done
setting() { sed -n "s/^$1: *//p" "$config" | head -n 1; }
dest_url=$(setting dest_url) source_url=$(setting source_url)
port=$(sed -E 's#.*//[^:/]+:([0-9]+)/.*#\1#' <<< "$dest_url")
db=$(sed -E 's#.*/([^/?]+)([?].*)?$#\1#' <<< "$dest_url")

jar=target/polardb-schema-migration.jar
if [ ! -f $jar ] || [ ! -f target/h2.classpath ] || [ -n "$(find src/main pom.xml -newer $jar | head -n 1)" ]; then
    mvn -q -B -DskipTests package
fi
h2=$(cat target/h2.classpath)
if [ ! -d target/stubs ] || [ -n "$(find stubs/src -newer target/stubs -type f | head -n 1)" ]; then
    rm -rf target/stubs && mkdir -p target/stubs
    javac -nowarn -d target/stubs -cp "$h2:target/polardb-schema-migration.jar" $(find stubs/src -name '*.java')
    (cd stubs/src && find . -type f ! -name '*.java' -exec cp --parents {} ../../target/stubs/ \;)
fi
cp="target/stubs:$h2"

stubs/pg-standin.sh "$port" ${fresh:+fresh}
[ -z "$fresh" ] || rm -f "${source_url#jdbc:oracle:thin:@}".mv.db
psql_do() { psql -q -v ON_ERROR_STOP=1 -h localhost -p "$port" -U postgres "$@"; }
if [ -z "$(psql_do -d postgres -Atc "SELECT 1 FROM pg_database WHERE datname = '$db'")" ]; then
    psql_do -d postgres -c "CREATE DATABASE \"$db\""
    psql_do -d "$db" -f stubs/polardb-sys.sql
fi
[ -z "$dest_sql" ] || psql_do -d "$db" -f "$dest_sql"
[ -z "$source_sql" ] || java -cp "$cp" oracle.jdbc.OracleDriver "$source_url" \
    "$(setting source_username)" "$(setting source_password)" "$source_sql"
exec java -cp "$cp:$jar" com.aliyun.polardb.migration.Main --config="$config" "${steps[@]}"
