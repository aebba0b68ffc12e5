#!/usr/bin/env bash
# Installs and starts MariaDB on this machine (127.0.0.1:3306) with the database and user that the
# MySQL storage test uses (storage/StorageTest: rpgtest, user rpg, password rpg). The plug-in asks
# for an encrypted connection, so the server gets a self-signed certificate. Safe to run again.
set -euo pipefail
command -v mariadbd >/dev/null && command -v openssl >/dev/null || { apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server openssl >/dev/null; }
ssl=/etc/mysql/mariadb.conf.d/90-rpg-ssl.cnf
if [ ! -f "$ssl" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=localhost \
    -keyout /etc/mysql/rpg-key.pem -out /etc/mysql/rpg-cert.pem 2>/dev/null
  chown mysql: /etc/mysql/rpg-key.pem
  printf '[mysqld]\nssl_cert=/etc/mysql/rpg-cert.pem\nssl_key=/etc/mysql/rpg-key.pem\n' > "$ssl"
  ! mariadb-admin ping >/dev/null 2>&1 || service mariadb restart >/dev/null
fi
mariadb-admin ping >/dev/null 2>&1 || service mariadb start >/dev/null
mariadb -e "CREATE DATABASE IF NOT EXISTS rpgtest;
  CREATE USER IF NOT EXISTS 'rpg'@'localhost' IDENTIFIED BY 'rpg';
  CREATE USER IF NOT EXISTS 'rpg'@'127.0.0.1' IDENTIFIED BY 'rpg';
  GRANT ALL ON rpgtest.* TO 'rpg'@'localhost', 'rpg'@'127.0.0.1';"
