/*
 * Immutable key for one transfer, built from user, token and direction. Equality and hash code use
 * all three, so the same user and token in opposite directions are different keys.
 */
package com.zalrelix.eim.model.filetransfer;

import com.zalrelix.eim.model.User;

/**
 * The identity of each transfer composed from triple (user, token, direction)
 */
public class TransferEndpoint
{
	private final User user;
	
	private final String token;
	
	private final boolean incoming;
	
	public TransferEndpoint(final User user, final String token, final boolean incoming) 
	{
		// Rejecting nulls here lets equals and hashCode dereference user and token without checks.
		if(null == user)	throw new NullPointerException("uid user");
		if(null == token)	throw new NullPointerException("token");
		this.user = user;
		this.token = token;
		this.incoming = incoming;
	}//TransferEndpoint()


	public final User getUser() {
		return user;
	}


	public final String getToken() {
		return token;
	}


	public final boolean isIncoming() {
		return incoming;
	}


	@Override
	public boolean equals(final Object obj) 
	{
		if (this == obj) return true;
		if( obj == null || this.getClass() != obj.getClass()) 
		{
			return false;
		}
		final TransferEndpoint other = (TransferEndpoint) obj;
		if (incoming != other.incoming) 
		{
			return false;
		}
		if (!token.equals(other.token)) 
		{
			return false;
		}
		if (!user.equals(other.user)) 
		{
			return false;
		}
		return true;		
	}//equals()

	@Override
	public int hashCode() 
	{
		final int prime = 31;
		// Combines the fields with the usual 31 multiplier. The direction adds 1 or 0 as the last
		// term, matching the fields compared in equals.
		int result = user.hashCode();
		result = prime * result + token.hashCode();
		result = prime * result + (incoming ? 1 : 0);
		return result;
	}//hashCode()

	@Override
	public String toString() 
	{
		return (incoming ? "In" : "Out") + ", user=" + user + ", token='" + token;
	}//toString()
	
	
}//TransferEndpoint
