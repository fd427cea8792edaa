-- Stand-in for what Google Talk's server adds to XMPP, as a prosody module for the GTalk tests
-- (loaded by src/test/prosody/prosody.cfg.lua). Its data is kept per account in prosody's storage:
--  * google:roster: the t attribute of roster items (B = blocked, H = hidden), set by a roster set
--    and written on every roster result and push to the account; messages from a blocked contact
--    are dropped.
--  * google:mail:notify: a mailbox per account, all of its threads unread. A query answers with
--    the unread count (total-matched), result-time and the threads newer than newer-than-tid (all
--    without it); a new mail is pushed to the account's resources as an IQ set carrying new-mail.
-- Mail comes in through the spool folder named by gtalk_mail_spool: each file ending in .eml is
-- one mail with the header lines "To: user@host", "From: Name <address>" and "Subject: text"; it
-- is put into the mailbox of the account named in To and then deleted.
local st = require "util.stanza";
local filters = require "util.filters";
local jid_split = require "util.jid".split;
local jid_bare = require "util.jid".bare;
local lfs = require "lfs";

local GR, MAIL = "google:roster", "google:mail:notify";
local marks = module:open_store("gtalk_roster");
local mailboxes = module:open_store("gtalk_mail");
local spool = module:get_option_string("gtalk_mail_spool");

module:hook("iq/self/jabber:iq:roster:query", function(event)
	local stanza = event.stanza;
	local item = stanza.attr.type == "set" and stanza.tags[1]:get_child("item");
	if item and item.attr.jid then
		local username = event.origin.username;
		local t = marks:get(username) or {};
		t[jid_bare(item.attr.jid)] = item.attr[GR.."\1t"];
		marks:set(username, t);
	end
	-- mod_roster goes on with the item itself
end, 1);

local function mark_roster(stanza, session)
	local query = stanza.name == "iq" and stanza:get_child("query", "jabber:iq:roster");
	if query and session.username then
		local t = marks:get(session.username) or {};
		for item in query:childtags("item") do
			item.attr[GR.."\1t"] = t[item.attr.jid];
		end
	end
	return stanza;
end

module:hook("resource-bind", function(event)
	filters.add_filter(event.session, "stanzas/out", mark_roster);
end);

local function drop_blocked(event)
	local username = jid_split(event.stanza.attr.to);
	local t = username and marks:get(username);
	if t and t[jid_bare(event.stanza.attr.from)] == "B" then
		return true;
	end
end
module:hook("message/bare", drop_blocked, 10);
module:hook("message/full", drop_blocked, 10);

module:hook("iq/self/"..MAIL..":query", function(event)
	local stanza = event.stanza;
	local box = mailboxes:get(event.origin.username) or { threads = {} };
	local newer = tonumber(stanza.tags[1].attr["newer-than-tid"]) or 0;
	local matched = {};
	for _, thread in ipairs(box.threads) do
		if thread.tid > newer then matched[#matched + 1] = thread; end
	end
	local reply = st.reply(stanza):tag("mailbox", { xmlns = MAIL, ["result-time"] = tostring(os.time() * 1000),
		["total-matched"] = tostring(#box.threads), ["total-estimate"] = "0" });
	for _, thread in ipairs(matched) do
		reply:tag("mail-thread-info", { tid = tostring(thread.tid), date = tostring(thread.date), messages = "1" })
			:tag("senders"):tag("sender", { name = thread.name, address = thread.address, originator = "1", unread = "1" })
			:up():up():text_tag("subject", thread.subject):up();
	end
	event.origin.send(reply);
	return true;
end);

-- Puts one mail into the account's mailbox and tells its resources.
local function deliver(to, name, address, subject)
	local username, host = jid_split(to);
	if host ~= module.host or not username then return; end
	local box = mailboxes:get(username) or { threads = {}, next_tid = 1 };
	box.threads[#box.threads + 1] = { tid = box.next_tid, date = os.time() * 1000, name = name,
		address = address, subject = subject };
	box.next_tid = box.next_tid + 1;
	mailboxes:set(username, box);
	local user = prosody.hosts[host].sessions[username];
	for _, session in pairs(user and user.sessions or {}) do
		session.send(st.iq({ type = "set", id = "mail"..box.next_tid, from = username.."@"..host, to = session.full_jid })
			:tag("new-mail", { xmlns = MAIL }));
	end
end

local function read_spool()
	for file in lfs.dir(spool) do
		if file:match("%.eml$") then
			local headers = {};
			for line in io.lines(spool.."/"..file) do
				local key, value = line:match("^(%a+):%s*(.-)%s*$");
				if key then headers[key:lower()] = value; end
			end
			os.remove(spool.."/"..file);
			local name, address = (headers.from or ""):match("^(.-)%s*<(.+)>$");
			deliver(headers.to or "", name or "", address or headers.from, headers.subject or "");
		end
	end
	return 0.2;
end

if spool then
	lfs.mkdir(spool);
	module:add_timer(0.2, read_spool);
end
