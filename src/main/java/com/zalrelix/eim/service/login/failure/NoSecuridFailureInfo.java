package com.zalrelix.eim.service.login.failure;

/**
 * Names which of two SecurID problems ended a login, as a Problem value that toString prints.
 */
public final class NoSecuridFailureInfo
extends FailureInfo
{
	public enum Problem {
		NO_PROVIDER, NULL_SECURID;
		
		public static final Problem[] copyValues() {
			return(Problem.values().clone());
		}
		
		/**
		 * Enum.valueOf needs the exact constant name, such as NULL_SECURID, and throws
		 * IllegalArgumentException for any other text.
		 */
		public static Problem fromName(String name) {
			return(Enum.valueOf(Problem.class, name));
		}
	}
	
	private final Problem problem;
	
	public NoSecuridFailureInfo(Problem problem) {
		this.problem = problem;
	}
	
	public Problem getProblem() {
		return(problem);
	}
	
	public String toString() {
		return("NoSecuridFailure{"
			+ "problem=" + problem
			+ '}');
	}
}
