#!/usr/bin/env bash
# Stand-in for the game host's MySQL servers: four local MariaDB servers on 127.0.0.1, ports 3306
# to 3309, each with its own data folder /var/lib/mysql<port>, holding the databases wg_lj and
# wg_lj_log, root logging in with the password written in each getConn. It also makes the report
# folder /data0/sql_bak. A port that already answers is left alone; it returns once all four answer.
set -e
password=YOUR_DB_PASSWORD
if ! command -v mariadbd >/dev/null; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
mkdir -p /data0/sql_bak
for port in 3306 3307 3308 3309; do
    if (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null; then
        continue
    fi
    dir=/var/lib/mysql$port
    [ -d "$dir/mysql" ] || mariadb-install-db --no-defaults --user=root --datadir="$dir" >/dev/null
    nohup mariadbd --no-defaults --user=root --datadir="$dir" --port=$port --bind-address=127.0.0.1 \
        --socket="$dir/mysqld.sock" --pid-file="$dir/mysqld.pid" --log-error="$dir/error.log" >/dev/null 2>&1 &
    for _ in $(seq 60); do
        mariadb-admin --no-defaults --socket="$dir/mysqld.sock" -uroot ping >/dev/null 2>&1 && break
        sleep 1
    done
    mariadb --no-defaults --socket="$dir/mysqld.sock" -uroot -e "
        ALTER USER root@localhost IDENTIFIED VIA mysql_native_password USING PASSWORD('$password') OR unix_socket;
        CREATE DATABASE IF NOT EXISTS wg_lj; CREATE DATABASE IF NOT EXISTS wg_lj_log;"
done
