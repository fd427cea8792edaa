package com.zalrelix.eim.model;

/**
 * Base of every named identity of the model (users, groups, list types, conference
 * identifiers, login identities). Equality, order and hash come from the name.
 */
public class NameBase implements Identifiable, Comparable
{
   /** Name (identification string) of the entity. */
   private final String name;

   /**
    * Initializes the identity by its name.
    * @param name identification string
    * @throws NullPointerException if <code>name</code> is <code>null</code>
    */
   public NameBase(final String name)
   {
      if (null == name)
      {
         throw new NullPointerException("name");
      }
      this.name = name;
   }

   public String getId()
   {
      return name;
   }

   public String getName()
   {
      return name;
   }

   /**
    * Compares the names of both identities.
    * @return an integer greater than 0 if the instance is greater than <code>base</code>;
    * 0 (zero) if they are equal; and an integer less than 0 otherwise
    */
   public int compareName(final NameBase base)
   {
      return getId().compareTo(base.getId());
   }

   public int compareTo(final Object o)
   {
      return compareName((NameBase) o);
   }

   // Overrides
   // ------------------------------------------------------------------------------------

   /**
    * Two identities are equal when they are of the same class and their names compare equal.
    */
   @Override
   public boolean equals(final Object o)
   {
      if (this == o)
      {
         return true;
      }
      if ((null == o) || (getClass() != o.getClass()))
      {
         return false;
      }
      return 0 == compareName((NameBase) o);
   }

   @Override
   public int hashCode()
   {
      return getId().hashCode();
   }

   @Override
   public String toString()
   {
      return name;
   }
}
