#!/bin/bash
# Starts Debian's prosody (the real XMPP server, no stand-in) for the app's push sync, or stops it.
#   stubs/prosody/prosody.sh start USER:PASSWORD...   installs prosody when missing, writes the
#                                                      repo's prosody.cfg.lua into $PROSODY_DIR,
#                                                      makes an XMPP user per cloud account as
#                                                      XMPPClient signs in, and starts prosody
#   stubs/prosody/prosody.sh stop                      stops the prosody started here, by its PID
# USER:PASSWORD is the cloud account (cloudUsername, cloudPassword): the XMPP user is the user name
# with '@' written '#', on localhost, and its password is the md5 of the cloud password.
set -euo pipefail
DIR=${PROSODY_DIR:-/tmp/clusbsync-prosody}
CONFIG=$DIR/prosody.cfg.lua

stop() {
    if [ -f "$DIR/prosody.pid" ]; then
        PID=$(cat "$DIR/prosody.pid")
        # only while that PID is still the prosody started here
        grep -q prosody "/proc/$PID/cmdline" 2> /dev/null && kill "$PID"
        for _ in $(seq 50); do kill -0 "$PID" 2> /dev/null || break; sleep 0.1; done
        rm -f "$DIR/prosody.pid"
    fi
}

case "${1:-}" in
stop)
    stop
    ;;
start)
    shift
    if ! command -v prosody > /dev/null; then
        export DEBIAN_FRONTEND=noninteractive
        apt-get install -y prosody || { apt-get update && apt-get install -y prosody; }
    fi
    stop
    rm -rf "$DIR/data"; mkdir -p "$DIR/data"
    sed "s|@DIR@|$DIR|g" "$(dirname "$0")/prosody.cfg.lua" > "$CONFIG"
    for ACCOUNT in "$@"; do
        XMPP_USER=${ACCOUNT%%:*}
        PASSWORD=$(printf '%s' "${ACCOUNT#*:}" | md5sum | cut -d' ' -f1)
        printf '%s\n%s\n' "$PASSWORD" "$PASSWORD" | prosodyctl --config "$CONFIG" adduser "${XMPP_USER//@/#}@localhost" > /dev/null
    done
    prosody --config "$CONFIG" -D
    for _ in $(seq 50); do [ -f "$DIR/prosody.pid" ] && break; sleep 0.1; done
    echo "prosody started (PID $(cat "$DIR/prosody.pid")), listening on localhost:5222"
    ;;
*)
    echo "usage: $0 start USER:PASSWORD... | stop" >&2
    exit 2
    ;;
esac
