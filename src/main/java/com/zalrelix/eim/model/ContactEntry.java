package com.zalrelix.eim.model;

import java.util.Map;

/**
 * One entry of the contact list: the user identity with its details, its presence and the
 * flag telling that its details were requested. Entries are equal when their users are.
 */
public class ContactEntry implements Identifiable, Cloneable
{
   private final User uid;
   private UserDetails details;
   private PresenceStatus states;
   /** Set once the details of the user were requested. */
   private boolean dirty = false;

   public ContactEntry(final User uid)
   {
      this(uid, null);
   }

   /**
    * @param uid user identity
    * @param details known details of the user; <code>null</code> for none
    * @throws NullPointerException if <code>uid</code> is <code>null</code>
    */
   public ContactEntry(final User uid, final UserDetails details)
   {
      if (null == uid)
      {
         throw new NullPointerException("uid");
      }
      this.uid = uid;
      this.details = (null != details) ? details : new UserDetails();
      this.states = new PresenceStatus();
   }

   public final User getUid()
   {
      return uid;
   }

   public final String getId()
   {
      return uid.getId();
   }

   public final PresenceStatus getStates()
   {
      return states;
   }

   /**
    * Applies the given presence to this entry.
    * @return <code>true</code> if the presence changed
    */
   public final boolean hasStates(final PresenceStatus status)
   {
      return states.applyStatus(status);
   }

   /**
    * Sets the presence state, keeping the status message.
    * @return <code>true</code> if the presence changed
    */
   public final boolean hasState(final EIMState state)
   {
      return states.setStatus(state, states.getMessage());
   }

   public final UserDetails getDetails()
   {
      return details;
   }

   /**
    * Updates the details by the given operation (1 replaces, 2 merges).
    * @see UserDetails#checkOperation(int)
    */
   public final void applyDetails(final UserDetails update, final int operation)
   {
      details.update(update, operation);
   }

   /**
    * Gets the name to show for the user: alias, nick or full name, <code>null</code> if none.
    */
   public final String getStatusText()
   {
      return details.getDisplayName();
   }

   public final String getStringDetail(final String key)
   {
      return details.getString(key);
   }

   /**
    * @return the boolean detail, <code>false</code> when it is not set
    */
   public final boolean getBooleanDetail(final String key)
   {
      return Boolean.TRUE.equals(details.getBoolean(key));
   }

   public final Map getDetailMap()
   {
      return details.getKnownValues();
   }

   /**
    * No service reports a mobile or group flag for a contact entry, so this is always
    * <code>false</code>.
    */
   public final boolean isGroup()
   {
      return false;
   }

   /** Marks that the details of the user were requested. */
   public final void markDirty()
   {
      dirty = true;
   }

   public final boolean isDirty()
   {
      return dirty;
   }

   /**
    * Copies the entry with its own details and presence.
    */
   @Override
   public ContactEntry clone()
   {
      final ContactEntry result;
      try
      {
         result = (ContactEntry) super.clone();
      }
      catch (CloneNotSupportedException e)
      {
         throw new RuntimeException(e);
      }
      result.details = details.clone();
      result.states = states.clone();
      return result;
   }

   // Overrides
   // ------------------------------------------------------------------------------------

   @Override
   public boolean equals(final Object o)
   {
      if (this == o)
      {
         return true;
      }
      if (!(o instanceof ContactEntry))
      {
         return false;
      }
      return uid.equals(((ContactEntry) o).uid);
   }

   @Override
   public int hashCode()
   {
      return uid.hashCode();
   }

   @Override
   public String toString()
   {
      return "uid=" + uid + ", states={" + states + "}, details=" + details
         + ", requested=" + dirty;
   }
}
