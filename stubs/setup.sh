#!/bin/sh
# Installs what the tests and the service actions need here, as root; safe to run again:
# sudo (the actions' Linux commands run through it), the CouchDB stand-in in stubs/couchdb
# (pouchdb-server from npm) linked as /etc/init.d/couchdb, and CouchDB started.
set -e
cd "$(dirname "$(readlink -f "$0")")"

if ! command -v sudo >/dev/null 2>&1; then
	apt-get update
	apt-get install -y sudo
fi
(cd couchdb && npm ci --no-audit --no-fund)
ln -sf "$(pwd)/couchdb/couchdb" /etc/init.d/couchdb
service couchdb start
