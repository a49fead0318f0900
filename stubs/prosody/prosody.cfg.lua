-- Prosody (Debian's, the real XMPP server) for the app's push sync, which XMPPClient reaches at
-- localhost:5222 with Smack 3. Not a stand-in. prosody.sh copies this file into its work folder,
-- with @DIR@ written as that folder, so that nothing goes into the system's own prosody state.
-- Smack 3 signs in with PLAIN and no TLS: TLS is not loaded and plain passwords are allowed.
data_path = "@DIR@/data"
pidfile = "@DIR@/prosody.pid"
log = { info = "@DIR@/prosody.log" }
run_as_root = true
modules_enabled = { "roster"; "saslauth"; "disco"; "ping"; "posix" }
modules_disabled = { "s2s" }
c2s_ports = { 5222 }
interfaces = { "127.0.0.1", "::1" }
certificates = "@DIR@"
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_hashed"

VirtualHost "localhost"
