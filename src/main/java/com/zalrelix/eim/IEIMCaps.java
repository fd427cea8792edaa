package com.zalrelix.eim;

import com.zalrelix.eim.model.picture.EIMTypePicture;

import java.awt.Dimension;
import java.util.Set;

/**
 * Client service and contact capabilities.
 */
public interface IEIMCaps
{
    /** Capabilites flags */
    static enum Cap
    {
        /**
         * User may add/remove/rename groups.
         */
        GroupAdd,

        /**
         * @see #GroupAdd
         */
        GroupRemove,

        /**
         * @see #GroupAdd
         */
        GroupRename,

        /**
         * User may add/remove contacts to group.
         */
        UserAdd,

        /**
         * @see #UserAdd
         */
        UserRemove,

        /**
         * User may copy contacts between groups.
         */
        UserCopy,

        /**
         * User may move contacts between groups.
         */
        UserMove,

        /**
         * Group with members cannot be removed.
         */
        GroupEmpty,

        /**
         * User can not remove contact from group if one group is left.
         */
        UserAlwaysInGroup,

        /**
         * User can contain in multiple groups.
         */
        UserInMultipleGroup,

        /**
         * Groups may be removed with members.
         */
        RemoveNonemptyGroup,

        /**
         * Only full contact list part may be stored/updated on Change action.
         */
        SingleListManipulation,

        /**
         * Contact removal is a complex operation.
         */
        UserComplexRemove,

        /**
         * Custom move between lists is used.
         */
        UserMoveCustom,

        /** Permit list is allowed */
        PermitList,

        /** Deny list is allowed */
        DenyList,

        /** RTF formatting is allowed */
        RtfFull,

        /** General RTF font styles are allowed */
        RtfGeneral,

        /** Background color is supported in RTF */
        RtfColorBack,

        /** Nudge is supported */
        Nudge,

        /** Authentication is supported */
        Auth,

        /** File transfer is supported */
        FTMain,

        /** Picture set/change is supported */
        SetPicture,

        /** Store offline picture is supported */
        OfflinePicture,

        /** Change of server picture triggers notifications */
        PictureUpdateAutoNotify,

        /**
         * Contact picture checksum evaluates and read is supported.
         */
        PictureChecksum,

        /** Conferences are supported */
        Conference,

        /** Inviting contacts into conference is allowed */
        ConferenceInvite,

        /** Conference invite messages/notifications are allowed */
        ConferenceInviteText,

        /** Conference authorization is supported */
        ConferenceAuth,

        /** Conference title/topic is allowed */
        ConferenceTitle,

        /** Conference invitations are stored on server */
        ConferenceStoreInvited,

        /** Check for mail is supported */
        EmailBox,

        /** Change in check for mail triggers server notifications */
        EmailBoxNewNotify,
    }

    /** Min. size of icon */
    public static final int TYPE_SIZE_MIN = 1;

    /** Preferred size of icon */
    public static final int TYPE_SIZE_PREF = 2;

    /** Max. size of icon */
    public static final int TYPE_SIZE_MAX = 3;

    /** Get action to source */
    public static final int ACTION_PROP_OWNER_GET = 0x01;

    /** Set action to source */
    public static final int ACTION_PROP_OWNER_SET = 0x02;

    /** Set/Get actions to source */
    public static final int ACTION_PROP_OWNER = ACTION_PROP_OWNER_GET | ACTION_PROP_OWNER_SET;

    /** Get action from contacts */
    public static final int ACTION_PROP_CONTACT_GET = 0x04;

    /** Set action from contacts */
    public static final int ACTION_PROP_CONTACT_SET = 0x08;

    /** Set/Get actions from contacts */
    public static final int ACTION_PROP_CONTACT = ACTION_PROP_CONTACT_GET | ACTION_PROP_CONTACT_SET;

    /** All get/set actions to all sources */
    public static final int ACTION_PROP_ALL = ACTION_PROP_OWNER | ACTION_PROP_CONTACT;

    /**
     * Is operation supported.
     * 
     * @param capability
     *            capability
     * @return <code>true</code> if capability is supported
     * @throws NullPointerException
     *             if capability is <code>null</code>
     */
    public boolean isSupported( final Cap capability ) throws NullPointerException;

    /**
     * Is state supported.
     * 
     * @param userState
     *            possible user state
     * @return <code>true</code> if state is supported
     * @throws IllegalArgumentException
     *             if user state is not a valid status constant (see {@link com.zalrelix.eim.IEIMStatus})
     */
    public boolean isSupportedStatus( final int userState ) throws IllegalArgumentException;

    /**
     * Size of icon.
     * 
     * @param sizeType
     *            <code>TYPE_SIZE_xxx</code> constants
     * @return icon size
     * @throws IllegalArgumentException
     *             if <code>sizeType</code> is not a <code>TYPE_SIZE_xxx</code> constant
     */
    public Dimension getPictureSize( final int sizeType ) throws IllegalArgumentException;

    /**
     * @return supported files formats ({@link com.zalrelix.eim.model.picture.EIMTypePicture})
     */
    public Set getSupportedPictureFormat();

    /**
     * @return <code>true</code> if format is supported
     * @throws NullPointerException
     *             if <code>format</code> is <code>null</code>
     */
    public boolean isSupportedPictureFormat( EIMTypePicture format ) throws NullPointerException;

    /**
     * @return max. size of picture data
     */
    public int getMaxPictureDataSize();

    /**
     * @return max. length of text messages
     */
    public int getLengthTextMax();

    /**
     * Maximum of transferred files in one operation.
     * 
     * @return max. files count
     */
    public int getNumFTFilesMax();

    /**
     * Supported privacy list.
     * 
     * @return <code>true</code> if list is supported
     * @see com.zalrelix.eim.IContactList#DENY_ALL
     * @see com.zalrelix.eim.IContactList#DENY_SOME
     * @see com.zalrelix.eim.IContactList#PERMIT_ALL
     * @see com.zalrelix.eim.IContactList#PERMIT_SOME
     */
    public boolean isSupportedPermitMode( final int listType );

    /**
     * Supported keys for {@link #ACTION_PROP_OWNER_GET}, {@link #ACTION_PROP_OWNER_SET},
     * {@link #ACTION_PROP_CONTACT_GET} or {@link #ACTION_PROP_CONTACT_SET}.
     * 
     * @param action
     *            action
     * @return set of {@link java.lang.String} keys
     * @throws IllegalArgumentException
     *             if action is not {@link #ACTION_PROP_OWNER_GET}, {@link #ACTION_PROP_OWNER_SET},
     *             {@link #ACTION_PROP_CONTACT_GET} or {@link #ACTION_PROP_CONTACT_SET}
     */
    public Set getSupportedPropKey( int action ) throws IllegalArgumentException;

    /**
     * Is key supported.
     * 
     * @param action
     *            action
     * @param key
     *            case sensitive key
     * @return <code>true</code> if key is supported
     * @throws IllegalArgumentException
     *             if action is not {@link #ACTION_PROP_OWNER_GET}, {@link #ACTION_PROP_OWNER_SET},
     *             {@link #ACTION_PROP_CONTACT_GET} or {@link #ACTION_PROP_CONTACT_SET}
     * @throws NullPointerException
     *             if key is <code>null</code>
     */
    public boolean isSupportedPropKey( int action, String key ) throws IllegalArgumentException, NullPointerException;
}
