package com.zalrelix.eim.email;

/**
 * Holds info description of one of new or unread emails.
 * The implementation is immutable.
 */
public final class EIMEmailInfo
{
	/**
	 * None of these is ever null after construction. Each is trimmed, and only the address must be
	 * non-empty.
	 */
	private final String addressSender, senderName, subject, folder;
	private final int flags;

  // Constructor and Initialization
  // ---------------------------------------------------------

  /**
   * Instantiates new email info object with no flags set.
   * @throws IllegalArgumentException if given address is missing.
   */
  public EIMEmailInfo(final String addressSender, final String nameSender, final String subject, final String folder)
     throws IllegalArgumentException
  {
     this(addressSender, nameSender, subject, folder, 0);
  }

	/**
	 * Instantiates new email info object specifying all of the parameters.
	 * @param addressSender sender's email address, cannot be missing.
	 * @param nameSender sender's name, can be missing.
	 * @param subject email messageSubject.
	 * @param folder email box folder.
	 * @param flags combination of the <code>PROP_*</code> flags.
	 * @throws IllegalArgumentException if sender's address is undefined or missing.
	 */
	public EIMEmailInfo(final String addressSender, final String nameSender,
      final String subject, final String folder, final int flags)
		throws IllegalArgumentException
	{
		// Trimming comes before the length check, so a null or whitespace-only address is
		// rejected.
		this.addressSender = EIMEmailInfo.trimOrEmpty(addressSender);
		if (this.addressSender.length() <= 0) {
			throw new IllegalArgumentException("Invalid sender address");
		}
		// A null name, subject or folder becomes an empty string.
		senderName = EIMEmailInfo.trimOrEmpty(nameSender);
    this.subject = EIMEmailInfo.trimOrEmpty(subject);
		this.folder = EIMEmailInfo.trimOrEmpty(folder);
    // Flags are stored normalized, so isNew implies isUnread.
    this.flags = normalizeFlags(flags);
	}

	/**
	 * Gets sender's email address.
	 * @return sender's email address (never empty)
	 */
	public String getAddressSender()
	{
		return addressSender;
	}

	/**
	 * Gets sender's name.
	 * @return sender's name (empty string if not defined)
	 */
	public String getNameSender()
	{
		return senderName;
	}

	/**
	 * Gets email messageSubject.
	 * @return email messageSubject (possible empty but never <code>null</code>).
	 */
	public String getSubject()
	{
		return subject;
	}

	/**
	 * Gets email folder of the email file.
	 * @return folder (possible empty but never <code>null</code>).
	 */
	public String getFolder()
	{
		return folder;
	}

	/**
   * Returns <code>true</code> if this message is a new one.
   */
  public boolean isNew()
  {
    return hasFlag(PROP_NEW);
  }

  /**
   * Returns <code>true</code> if this message is an unread one.
   */
  public boolean isUnread()
  {
    return hasFlag(PROP_UNREAD);
  }


	// Overrides
	// --------------------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		// "from 'Sender Name' [sender-mail-address] 'Subject text' in 'Folder name'"
		return "from '" + senderName + "' [" + addressSender + "]"
         + " '" + subject + "'" + (folder.length() > 0 ? " in '" + folder + '\'' : "");
	}


	// Implementation
	// ------------------------------------------------------------------------

  private final boolean hasFlag(final int flag)
  {
    // True if any bit of flag is set.
    return 0 != (flags & flag);
  }

	private static final String trimOrEmpty(final String toTrim)
	{
		return (null != toTrim ? toTrim.trim() : "");
	}

  /**
   * Example: 0x1 (PROP_NEW) becomes 0x3, while 0x2 stays 0x2. Bits other than PROP_NEW and
   * PROP_UNREAD pass through unchanged.
   */
  private static final int normalizeFlags(int flags)
  {
    if (0 != (flags & PROP_NEW)) {
      // New email is always unread
      flags |= PROP_UNREAD;
    }
    return flags;
  }


	// Constants
	// -----------------------------------------------------------------------

  /** Flag constant indicating whether this email message is a new one. */
  public static final int PROP_NEW = 0x1;

  /** Flag constant indicating whether this email message is an unread one. */
  public static final int PROP_UNREAD = 0x2;
}
