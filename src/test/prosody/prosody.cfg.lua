-- Test XMPP server for the XMPP client tests (template: start.sh fills in @RUN@ and @PORT@).
-- One virtual host "localhost" with its MUC component, client connections on 127.0.0.1 only, no server-to-server.
run_as_root = true
pidfile = "@RUN@/prosody.pid"
data_path = "@RUN@/data"
log = { info = "@RUN@/prosody.log" }

modules_enabled = {
	"roster"; "saslauth"; "tls"; "disco"; "vcard"; "lastactivity"; "ping"; "posix";
	"privacy_lists"; -- from prosody-modules: XEP-0016, the client's login waits for it
}
modules_disabled = { "s2s" }

interfaces = { "127.0.0.1" }
c2s_ports = { @PORT@ }
s2s_ports = { }
c2s_require_encryption = false
authentication = "internal_hashed"

certificates = "@RUN@" -- start.sh puts localhost.crt and localhost.key there

VirtualHost "localhost"

-- Multi-user chat (XEP-0045): the client's conference ids default to "conference." + the domain.
Component "conference.localhost" "muc"
