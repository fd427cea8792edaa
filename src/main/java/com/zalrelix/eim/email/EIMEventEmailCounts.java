package com.zalrelix.eim.email;

import com.zalrelix.commonutil.dev.DbgEx;

import java.util.ArrayList;
import java.util.List;

/**
 * Email box event carrying the counts of new and unread emails
 * and the list of the known ones.
 */
public final class EIMEventEmailCounts extends EIMEventEmailBox
{
	private final int newCount, unreadCount;
  /**
   * Never null, because a null argument is replaced by an empty list. A passed list is kept as is,
   * not copied.
   */
  private final List knownList;


  // Constructor and Initialization
  // ---------------------------------------------------------

  /***
   * Instantiates new event info object specifying all of the parameters.
   * <br>
   * @param countNew total number of new messages
   * @param countUnread total number of unread messages
   * @param knownList list of known new/unread emails, may be <code>null</code>.
   * @throws IllegalArgumentException if both counts are invalid, the new count exceeds
   * the unread count or the known list is longer than the greater count.
   */
  public EIMEventEmailCounts(final int countNew, final int countUnread, final List knownList)
    throws IllegalArgumentException
  {
    // At least one count must be positive: (0, 0) is rejected, (3, 0) is accepted.
    if (countNew <= 0 && countUnread <= 0) {
      throw new IllegalArgumentException("Both new emails count and unread emails count cannot be invalid");
    }
    // The new-versus-unread rule applies only when the unread count is positive: (5, 0) passes,
    // (5, 3) fails.
    if (countUnread > 0 && +countNew > countUnread) {
      throw new IllegalArgumentException("New emails count cannot be greater than unread emails count");
    }

    this.newCount = countNew;
    this.unreadCount = countUnread;

    if (null != knownList) {
      // The limit is the larger count, e.g. counts (2, 5) allow up to 5 known entries. The check
      // runs once, so later changes to the caller's list are not re-checked.
      final int max = Math.max(countNew, countUnread);
      if (max < knownList.size()) {
        throw new IllegalArgumentException("Known list email info count "
           + knownList.size() + " exceeds max total: " + max);
      }
      this.knownList = knownList;
    } else {
      // Empty rather than null, so toString and callers can call size() without a check.
      this.knownList = new ArrayList(0);
    }
  }


	// Accessor Methods
	// --------------------------------------------------------------------------

  /**
	 * Gets total number of new messages.
	 */
  public int getNewCount()
  {
    return newCount;
  }

	/**
	 * Gets total number of unread messages.
	 */
	public int getUnreadCount()
	{
		return unreadCount;
	}

	/**
	 * Gets list of known new/unread emails.
	 */
	public List getKnownList()
	{
		return knownList;
	}


	// Overrides
	// --------------------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		return "countNewTotal=" + newCount
      + ", countUnreadTotal=" + unreadCount
      + (knownList.size() > 0 ? DbgEx.toString(", known list: ", knownList, 0) : "");
	}
}
