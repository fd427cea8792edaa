/*
 * Sends ICQ profile and contact requests for this account's own uin and turns the replies into
 * listener callbacks. Every public request method first checks ownUin, then builds a command
 * numbered from the shared seqGenerator, and either just sends it or registers a per-request
 * SnacEventAdapter that filters responses by type. Full-info replies come as a series of commands
 * that are merged into one ProfileField map until one reports isOk, while each search reply is
 * mapped in one pass. Offline messages and their end marker arrive through onSnacPacket, and all
 * callbacks share one copy-on-write listener list.
 */
package com.zalrelix.eim.service.icq.profile;

import com.zalrelix.eim.service.meta.BaseCmd;
import com.zalrelix.eim.service.oscar.protocol.snac.icq.MetaAckCmd;
import com.zalrelix.eim.service.meta.MetaMainInfoCmd;
import com.zalrelix.eim.service.meta.MetaEmailInfoCmd;
import com.zalrelix.eim.service.meta.MetaEnabledCmd;
import com.zalrelix.eim.service.meta.MetaFlaggedCmd;
import com.zalrelix.eim.service.meta.MetaInfoRequestCmd;
import com.zalrelix.eim.service.meta.MetaNameCmd;
import com.zalrelix.eim.service.meta.MetaNotesInfoCmd;
import com.zalrelix.eim.service.meta.MetaMoreInfoCmd;
import com.zalrelix.eim.service.oscar.protocol.snac.icq.MetaResultCmd;
import com.zalrelix.eim.service.meta.MetaShortInfoCmd;
import com.zalrelix.eim.service.oscar.protocol.snac.icq.MetaShortInfoReplyCmd;
import com.zalrelix.eim.service.oscar.protocol.snac.icq.MetaShortInfoRequestCmd;
import com.zalrelix.eim.service.oscar.protocol.snac.icq.MetaSimpleCmd;
import com.zalrelix.eim.service.meta.MetaUserIdCmd;
import com.zalrelix.eim.service.meta.MetaWorkInfoCmd;
import com.zalrelix.eim.service.meta.OfflineMsgDoneCmd;
import com.zalrelix.eim.service.meta.OfflineMsgIcqCmd;
import com.zalrelix.eim.service.meta.OfflineSyncCmd;
import com.zalrelix.eim.service.meta.TaggedParamsCmd;
import com.zalrelix.eim.service.meta.TimestampCmd;
import com.zalrelix.eim.service.oscar.logging.Log;
import com.zalrelix.eim.service.oscar.logging.LogFactory;
import com.zalrelix.eim.service.oscar.client.ScreenName;
import com.zalrelix.eim.service.oscar.client.connection.OscarConnection;
import com.zalrelix.eim.service.oscar.client.connection.service.ServiceConfig;
import com.zalrelix.eim.service.oscar.client.connection.service.impl.AbstractService;
import com.zalrelix.eim.service.oscar.protocol.SequenceGenerator;
import com.zalrelix.eim.service.oscar.snac.command.SnacCommand;
import com.zalrelix.eim.service.oscar.protocol.snac.generic.FamilyVersion;
import com.zalrelix.eim.service.snac.event.SnacEventAdapter;
import com.zalrelix.eim.service.snac.event.SnacPacketEvent;
import com.zalrelix.eim.service.snac.event.SnacResponseEvent;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class IcqServiceImpl extends AbstractService implements IcqService {
    private static final Log LOG = LogFactory.getLogger("IcqServiceImpl");
    /**
     * Shared by all request methods to number outgoing commands; each nextValue result is narrowed
     * with an (int) cast before use.
     */
    private final SequenceGenerator seqGenerator = new SequenceGenerator(0L, Integer.MAX_VALUE);
    /**
     * Iteration walks a snapshot, so a listener may add or remove listeners while being notified
     * without disturbing the loop in progress.
     */
    private final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList();
    /**
     * Read once at construction; -1 marks an account with no usable uin and turns every request
     * method into a silent no-op.
     */
    private final long ownUin;

    public IcqServiceImpl(OscarConnection connection, ServiceConfig config) {
        super(connection, config, 21);
        ownUin = getAccount().getIcqUin();
        // A -1 uin is only logged here; the service is still built, and the request methods do the
        // blocking.
        if (-1 == ownUin) {
            LOG.warn("Our icqAccountUIN does not represent valid ICQ uin");
        }
    }
    
    public FamilyVersion getServiceVersion() {
    	return BaseCmd.VERSION_INFO;
    }
    
    public void addListener(IcqServiceListener listener) {
        // addIfAbsent keeps duplicates out, so a listener registered twice is still notified once
        // per event.
        listeners.addIfAbsent(listener);
    }

    public void removeListener(IcqServiceListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onConnected() {
        // Marks the service ready right on connect; nothing is sent or awaited first.
        setReady();
    }

    public void requestContactList() {
        // Same guard in every request method: without a valid own uin nothing is sent and no
        // listener is called.
        if (-1 == ownUin) {
            return;
        }
        MetaNameCmd request = new MetaNameCmd(ownUin, (int) seqGenerator.nextValue());
        // Sent with send, not sendRequest, so no per-request handler watches its replies.
        send(request);
    }

    public void requestContactSync() {
        if (-1 == ownUin) {
            return;
        }
        // Like requestContactList, sent without a response handler.
        OfflineSyncCmd request = new OfflineSyncCmd(ownUin, (int) seqGenerator.nextValue());
        send(request);
    }

    /**
     * Every key must be a ProfileField, or the loop throws ClassCastException; each field writes
     * its value into the tagged command. The value argument is never sent, only echoed back to
     * listeners with the fields map. Only a MetaEnabledCmd response produces a callback, carrying
     * isEnabled as the result; other responses are ignored.
     */
    public void updateProfile(final Map fields, final Object value) {
        if (-1 == ownUin) {
            return;
        }
        TaggedParamsCmd request = new TaggedParamsCmd(ownUin, (int) seqGenerator.nextValue());
        for (ProfileField field : (Set<ProfileField>) fields.keySet()) {
            // ProfileField.apply skips a value of the wrong type without error: {NICK_NAME: "bob",
            // GENDER_CODE: "2"} writes the nickname but no gender, since "2" is not an Integer.
            field.apply(request, fields.get(field));
        }
        // The callback captures the caller's own fields map, not a copy, so later changes to it
        // show in what listeners receive.
        sendRequest(request, new SnacEventAdapter() {
            @Override
            public void onResponse(SnacResponseEvent e) {
                SnacCommand response = e.getSnacCommand();
                if (response instanceof MetaEnabledCmd) {
                    boolean flag = ((MetaEnabledCmd) response).isEnabled();
                    for (IcqServiceListener listener : (CopyOnWriteArrayList<IcqServiceListener>) listeners) {
                        listener.onContactInfoUpdated(IcqServiceImpl.this, fields, value, flag);
                    }
                }
            }
        });
    }

    /**
     * On a MetaShortInfoReplyCmd, copies nickname, names, email and gender into a ShortInfo for
     * every listener. The uin reported is read back from the request object, not from the reply.
     */
    public void requestShortInfo(long uin) {
        if (-1 == ownUin) {
            return;
        }
        final MetaShortInfoRequestCmd request = new MetaShortInfoRequestCmd(ownUin, (int) seqGenerator.nextValue(), uin);
        sendRequest(request, new SnacEventAdapter() {
            @Override
            public void onResponse(SnacResponseEvent e) {
                SnacCommand response = e.getSnacCommand();
                if (response instanceof MetaShortInfoReplyCmd) {
                    LOG.debug("Received MetaShortInfoCmd response : " + response);
                    MetaShortInfoReplyCmd reply = (MetaShortInfoReplyCmd) response;
                    ShortInfo info = new ShortInfo(
                            reply.getNickName(),
                            reply.getFirstName(),
                            reply.getLastName(),
                            reply.getEmail(),
                            reply.getGender()
                    );
                    for (IcqServiceListener listener : (CopyOnWriteArrayList<IcqServiceListener>) listeners) {
                        listener.onShortInfoReceived(IcqServiceImpl.this, request.getUin(), info);
                    }
                }
            }
        });
    }

    /**
     * Full info arrives as several MetaInfoRequestCmd responses; each is merged into the adapter's
     * responses map through putShortInfoEntries, later values replacing earlier ones under the
     * same key. The response whose isOk is true closes the series: listeners are told once with
     * the request's timestamp and the merged map, then the map is cleared and finished is set so
     * any further response is logged and dropped.
     */
    public void requestFullInfo(long uin) {
        if (-1 == ownUin) {
            return;
        }
        final TimestampCmd request = new TimestampCmd(ownUin, (int) seqGenerator.nextValue(), uin);
        sendRequest(request, new SnacEventAdapter() {
            // State is per call, because each request gets its own adapter instance.
            private boolean finished = false;
            private Map responses = new HashMap(40);

            @Override
            public void onResponse(SnacResponseEvent e) {
                SnacCommand response = e.getSnacCommand();
                if (finished) {
                    LOG.warn("Received aother response after all AbstractInfoCmd responses : " + response);
                    return;
                }
                if (response instanceof MetaInfoRequestCmd) {
                    LOG.debug("Received AbstractInfoCmd response : " + response);
                    MetaInfoRequestCmd infoResponse = (MetaInfoRequestCmd) response;
                    // Merged before the isOk check, so fields carried by the closing response are
                    // included in the notification.
                    IcqServiceImpl.putShortInfoEntries(responses, infoResponse);
                    if (infoResponse.isOk()) {
                        LOG.debug("Received all responses for the MetaFullInfoRequest request");
                        // Listeners get the live map, which is cleared right after they all
                        // return; a listener needing the fields later must copy them. Notifying
                        // after the clear would hand them an empty map.
                        notifyListeners();
                        responses.clear();
                        finished = true;
                    }
                }
            }

            private void notifyListeners() {
                for (IcqServiceListener listener : (CopyOnWriteArrayList<IcqServiceListener>) listeners) {
                    listener.onFullInfoReceived(IcqServiceImpl.this, request.getTimestamp(), responses);
                }
            }
        });
    }

    /**
     * Each MetaShortInfoCmd response becomes a fresh map built by putFullInfoEntries; nothing is
     * accumulated and there is no finished flag, so every such response triggers its own callback.
     */
    public void requestSearchInfo(long uin) {
        if (-1 == ownUin) {
            return;
        }
        final MetaUserIdCmd request = new MetaUserIdCmd(ownUin, (int) seqGenerator.nextValue(), uin);
        sendRequest(request, new SnacEventAdapter() {
            @Override
            public void onResponse(SnacResponseEvent e) {
                SnacCommand response = e.getSnacCommand();
                if (response instanceof MetaShortInfoCmd) {
                    MetaShortInfoCmd info = (MetaShortInfoCmd) response;
                    Map map = new HashMap();
                    IcqServiceImpl.putFullInfoEntries(map, info);
                    for (IcqServiceListener listener : (CopyOnWriteArrayList<IcqServiceListener>) listeners) {
                        // The id is read back from the request, not from the reply.
                        listener.onSearchInfoReceived(IcqServiceImpl.this, request.getUserId(), map);
                    }
                }
            }
        });
    }

    /**
     * Builds the same tagged command as updateProfile from the fields map; only a MetaFlaggedCmd
     * reply produces a callback, with isFlagged as the result.
     */
    public void updateContactInfo(final Map fields, final Object value) {
        if (-1 == ownUin) {
            return;
        }
        TaggedParamsCmd request = new TaggedParamsCmd(ownUin, (int) seqGenerator.nextValue());
        for (ProfileField field : (Set<ProfileField>) fields.keySet()) {
            field.apply(request, fields.get(field));
        }
        sendRequest(request, new SnacEventAdapter() {
            @Override
            public void onResponse(SnacResponseEvent e) {
                SnacCommand response = e.getSnacCommand();
                if (response instanceof MetaFlaggedCmd) {
                    boolean flag = ((MetaFlaggedCmd) response).isFlagged();
                    for (IcqServiceListener listener : (CopyOnWriteArrayList<IcqServiceListener>) listeners) {
                        listener.onContactInfoUpdated(IcqServiceImpl.this, fields, value, flag);
                    }
                }
            }
        });
    }

    @Override
    public void onSnacPacket(SnacPacketEvent event) {
        SnacCommand response = event.getSnacCommand();
        if (response instanceof OfflineMsgIcqCmd) {
            OfflineMsgIcqCmd offlineMessageCmd = (OfflineMsgIcqCmd) response;
            LOG.debug("Received 'Offline message received' response : " + response);
            String text = offlineMessageCmd.getText();
            Date date = offlineMessageCmd.getSentTime();
            long uin = offlineMessageCmd.getUin();
            // The sender is known only by uin, so its decimal string becomes the screen name: uin
            // 123456 gives ScreenName("123456").
            ScreenName from = new ScreenName(Long.toString(uin));
            OfflineMessage message = new OfflineMessage(from, date, text);
            for (IcqServiceListener listener : (CopyOnWriteArrayList<IcqServiceListener>) listeners) {
                listener.onOfflineMessage(this, message);
            }
        } else if (response instanceof OfflineMsgDoneCmd) {
            LOG.debug("Received 'Offline messages received all' response");
            for (IcqServiceListener listener : (CopyOnWriteArrayList<IcqServiceListener>) listeners) {
                listener.onOfflineMessagesDone(this);
            }
        }
    }

    /**
     * Adds the keys carried by one response type: main info gives names, email, phones, home
     * address, flags and time zone, and the email, work, notes and more-info types each add their
     * own group. MetaAckCmd, MetaSimpleCmd, MetaResultCmd and any unlisted type add nothing. Keys
     * are put, so a repeated type overwrites earlier values.
     */
    private static void putShortInfoEntries(Map map, MetaInfoRequestCmd info) {
        if (info instanceof MetaMainInfoCmd) {
            MetaMainInfoCmd basic = (MetaMainInfoCmd) info;
            map.put(ProfileField.FIRST_NAME, basic.getFirstName());
            map.put(ProfileField.LAST_NAME, basic.getLastName());
            map.put(ProfileField.NICK_NAME, basic.getNickName());
            // Stored as an email-then-flag array, the shape ProfileField.EMAIL accepts.
            map.put(ProfileField.EMAIL, new Object[]{basic.getEmail(), basic.getEmailFlag()});
            map.put(ProfileField.CELL_PHONE, basic.getCellPhone());
            map.put(ProfileField.HOME_COUNTRY_CODE, basic.getHomeCountryCode());
            map.put(ProfileField.HOME_ADDRESS, basic.getHomeAddress());
            map.put(ProfileField.HOME_CITY, basic.getHomeCity());
            map.put(ProfileField.HOME_STATE, basic.getHomeState());
            map.put(ProfileField.HOME_ZIP, basic.getHomeZip());
            map.put(ProfileField.HOME_FAX, basic.getHomeFax());
            map.put(ProfileField.HOME_PHONE, basic.getHomePhone());
            map.put(ProfileField.AUTHORIZATION, basic.getAuthorization());
            map.put(ProfileField.WEB_AWARE, basic.getWebAware());
            map.put(ProfileField.TIME_ZONE_CODE, basic.getTimeZoneCode());
        } else if (info instanceof MetaEmailInfoCmd) {
            MetaEmailInfoCmd emails = (MetaEmailInfoCmd) info;
            map.put(ProfileField.OTHER_EMAILS, emails.getEmails());
        } else if (info instanceof MetaWorkInfoCmd) {
            MetaWorkInfoCmd work = (MetaWorkInfoCmd) info;
            map.put(ProfileField.WORK_ADDRESS, work.getWorkAddress());
            map.put(ProfileField.WORK_CITY, work.getWorkCity());
            map.put(ProfileField.WORK_COMPANY, work.getWorkCompany());
            map.put(ProfileField.WORK_COUNTRY_CODE, work.getWorkCountryCode());
            map.put(ProfileField.WORK_DEPARTMENT, work.getWorkDepartment());
            map.put(ProfileField.WORK_FAX, work.getWorkFax());
            map.put(ProfileField.WORK_OCCUPATION_CODE, work.getWorkOccupationCode());
            map.put(ProfileField.WORK_PHONE, work.getWorkPhone());
            map.put(ProfileField.WORK_POSITION, work.getWorkPosition());
            map.put(ProfileField.WORK_STATE, work.getWorkState());
            map.put(ProfileField.WORK_WEB_PAGE, work.getWorkWebPage());
            map.put(ProfileField.WORK_ZIP, work.getWorkZip());
        } else if (info instanceof MetaNotesInfoCmd) {
            MetaNotesInfoCmd notes = (MetaNotesInfoCmd) info;
            map.put(ProfileField.NOTES, notes.getNotes());
        } else if (info instanceof MetaAckCmd) {
            // DO NOTHING
        } else if (info instanceof MetaSimpleCmd) {
            // DO NOTHING
        } else if (info instanceof MetaResultCmd) {
            // DO NOTHING
        } else if (info instanceof MetaMoreInfoCmd) {
            MetaMoreInfoCmd personal = (MetaMoreInfoCmd) info;
            map.put(ProfileField.AGE_CODE, personal.getAgeCode());
            map.put(ProfileField.BIRTHDAY_DATE, personal.getBirthday());
            map.put(ProfileField.GENDER_CODE, personal.getGenderCode());
            map.put(ProfileField.HOME_PAGE, personal.getHomePage());
            map.put(ProfileField.ORIGIN_CITY, personal.getOriginCity());
            map.put(ProfileField.ORIGIN_COUNRTY_CODE, personal.getOriginCountryCode());
            map.put(ProfileField.ORIGIN_STATE, personal.getOriginState());
            map.put(ProfileField.LANGUAGE_CODES, personal.getLanguageCodes());
            map.put(ProfileField.MARITAL_STATUS_CODE, personal.getMaritalStatusCode());
        }
    }

    /**
     * Fills the map from one search reply with the ProfileField keys putShortInfoEntries uses,
     * except AGE_CODE. Several getters differ from their key: getComment feeds NOTES,
     * getWorkDetailsIndustry feeds WORK_OCCUPATION_CODE, isPublished feeds WEB_AWARE.
     */
    private static void putFullInfoEntries(Map map, MetaShortInfoCmd info) {
        map.put(ProfileField.FIRST_NAME, info.getFirstName());
        map.put(ProfileField.LAST_NAME, info.getLastName());
        map.put(ProfileField.NICK_NAME, info.getNick());
        // The reply carries no email flag, so true is stored for it.
        map.put(ProfileField.EMAIL, new Object[]{info.getEmail(), true});
        map.put(ProfileField.CELL_PHONE, info.getHomeCellPhone());
        map.put(ProfileField.HOME_COUNTRY_CODE, info.getCountryCode());
        map.put(ProfileField.HOME_ADDRESS, info.getHomeAddress());
        map.put(ProfileField.HOME_CITY, info.getHomeCity());
        map.put(ProfileField.HOME_STATE, info.getHomeState());
        map.put(ProfileField.HOME_ZIP, info.getHomeZip());
        map.put(ProfileField.HOME_FAX, info.getHomeFax());
        map.put(ProfileField.HOME_PHONE, info.getHomePhone());
        map.put(ProfileField.AUTHORIZATION, info.isAuthorized());
        map.put(ProfileField.WEB_AWARE, info.isPublished());
        map.put(ProfileField.TIME_ZONE_CODE, info.getTimeZoneCode());
        map.put(ProfileField.OTHER_EMAILS, info.getOtherEmails());
        map.put(ProfileField.WORK_ADDRESS, info.getWorkAddress());
        map.put(ProfileField.WORK_CITY, info.getWorkCity());
        map.put(ProfileField.WORK_COMPANY, info.getWorkCompany());
        map.put(ProfileField.WORK_COUNTRY_CODE, info.getWorkDetailsCode());
        map.put(ProfileField.WORK_DEPARTMENT, info.getWorkDepartment());
        map.put(ProfileField.WORK_FAX, info.getWorkDetailsFax());
        map.put(ProfileField.WORK_OCCUPATION_CODE, info.getWorkDetailsIndustry());
        map.put(ProfileField.WORK_PHONE, info.getWorkPhone());
        map.put(ProfileField.WORK_POSITION, info.getWorkPosition());
        map.put(ProfileField.WORK_STATE, info.getWorkDetailsState());
        map.put(ProfileField.WORK_WEB_PAGE, info.getWorkDetailsWebsite());
        map.put(ProfileField.WORK_ZIP, info.getWorkDetailsZip());
        map.put(ProfileField.NOTES, info.getComment());
        map.put(ProfileField.BIRTHDAY_DATE, info.getBirthday());
        map.put(ProfileField.GENDER_CODE, info.getGender());
        map.put(ProfileField.HOME_PAGE, info.getHomePage());
        map.put(ProfileField.ORIGIN_CITY, info.getOriginCity());
        map.put(ProfileField.ORIGIN_COUNRTY_CODE, info.getOriginCountryCode());
        map.put(ProfileField.ORIGIN_STATE, info.getOriginState());
        map.put(ProfileField.LANGUAGE_CODES, info.getLanguageCodes());
        map.put(ProfileField.MARITAL_STATUS_CODE, info.getMaritalStatusCode());
    }
}
