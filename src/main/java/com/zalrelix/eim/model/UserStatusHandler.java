package com.zalrelix.eim.model;

import com.zalrelix.eim.model.exception.EIMExceptionNet;

/**
 * Knows whether the details of a user were requested and requests them.
 */
public interface UserStatusHandler
{
   /**
    * @return <code>true</code> if the details of the user are present or requested
    */
   public boolean hasUser(User user);

   /**
    * Requests fresh details of the user from the service.
    */
   public void addUser(User user) throws EIMExceptionNet;
}
