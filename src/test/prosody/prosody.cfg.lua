-- Test XMPP server for the XMPP client tests (template: start.sh fills in @RUN@ and @PORT@).
-- One virtual host "localhost" with its MUC component, client connections on 127.0.0.1 only, no server-to-server.
run_as_root = true
pidfile = "@RUN@/prosody.pid"
data_path = "@RUN@/data"
log = { info = "@RUN@/prosody.log" }

modules_enabled = {
	"roster"; "saslauth"; "tls"; "disco"; "vcard"; "lastactivity"; "ping"; "posix";
	"privacy_lists"; -- from prosody-modules: XEP-0016, the client's login waits for it
	"register"; -- XEP-0077 in-band registration, for the account registration tests
}
modules_disabled = { "s2s" }

interfaces = { "127.0.0.1" }
c2s_ports = { @PORT@ }
s2s_ports = { }
c2s_require_encryption = false
authentication = "internal_hashed"
allow_registration = true

certificates = "@RUN@" -- start.sh puts localhost.crt and localhost.key there
plugin_paths = { "@STUBS@/gtalk" } -- mod_gtalk: the stand-in for what Google Talk's server adds

VirtualHost "localhost"
	modules_enabled = { "gtalk" } -- the GTalk tests' host too: google:roster and google:mail:notify
	gtalk_mail_spool = "@RUN@/mail" -- each .eml file put there goes into the mailbox its To names

-- Facebook chat's stand-in: a host of its own with plain login without TLS.
VirtualHost "127.0.0.1"
	allow_unencrypted_plain_auth = true

-- Multi-user chat (XEP-0045): the client's conference ids default to "conference." + the domain.
Component "conference.localhost" "muc"
