#!/usr/bin/env bash
# Stands in for the forum's database host: installs Debian's MariaDB server where it is missing,
# starts it, and gives it the database, user and `flarum_users` table that config.yml's defaults name.
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v mysqld_safe > /dev/null; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server
fi
if ! mariadb-admin ping > /dev/null 2>&1; then
    # invoke-rc.d won't start services on these machines; mysqld_safe does. A server killed with the
    # last session may linger unreaped under its old pid, which would make mysqld_safe refuse to start.
    rm -f /run/mysqld/mysqld.pid
    (setsid mysqld_safe < /dev/null > /dev/null 2>&1 &)
    for _ in $(seq 60); do
        mariadb-admin ping > /dev/null 2>&1 && break
        sleep 1
    done
fi
mariadb <<'SQL'
CREATE DATABASE IF NOT EXISTS flarum;
CREATE USER IF NOT EXISTS 'flarum'@'localhost' IDENTIFIED BY 'flarum';
CREATE USER IF NOT EXISTS 'flarum'@'127.0.0.1' IDENTIFIED BY 'flarum';
GRANT ALL ON flarum.* TO 'flarum'@'localhost', 'flarum'@'127.0.0.1';
SQL
mariadb flarum < flarum_users.sql
echo "MariaDB is up: database flarum, user flarum, password flarum"
