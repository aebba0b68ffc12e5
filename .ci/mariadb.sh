#!/usr/bin/env bash
# Installs and starts MariaDB on this machine (127.0.0.1:3306) with the database and user that the
# MySQL storage test uses (storage/StorageTest: rpgtest, user rpg, password rpg). Safe to run again.
set -euo pipefail
command -v mariadbd >/dev/null || { apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null; }
mariadb-admin ping >/dev/null 2>&1 || service mariadb start >/dev/null
mariadb -e "CREATE DATABASE IF NOT EXISTS rpgtest;
  CREATE USER IF NOT EXISTS 'rpg'@'localhost' IDENTIFIED BY 'rpg';
  CREATE USER IF NOT EXISTS 'rpg'@'127.0.0.1' IDENTIFIED BY 'rpg';
  GRANT ALL ON rpgtest.* TO 'rpg'@'localhost', 'rpg'@'127.0.0.1';"
