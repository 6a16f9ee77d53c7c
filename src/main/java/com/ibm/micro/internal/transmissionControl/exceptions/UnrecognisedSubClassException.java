package com.ibm.micro.internal.transmissionControl.exceptions;

import com.ibm.micro.internal.transmissionControl.TransmissionControlException;

/**
 * A class of a kind transmission control knows was of a sort it does not know.
 */
public class UnrecognisedSubClassException extends TransmissionControlException
{
	private final String subClass;
	private final String superClass;

	public UnrecognisedSubClassException(String subClass, String superClass)
	{
		super(UNRECOGNISED_SUBCLASS);
		this.subClass = subClass;
		this.superClass = superClass;
	}

	public String getSubClass()
	{
		return subClass;
	}

	public String getSuperClass()
	{
		return superClass;
	}
}
