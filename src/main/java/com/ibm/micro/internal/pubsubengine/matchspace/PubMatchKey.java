package com.ibm.micro.internal.pubsubengine.matchspace;

import com.ibm.micro.spi.Publication;
import com.ibm.ws.sib.matchspace.BadMessageFormatMatchingException;
import com.ibm.ws.sib.matchspace.Identifier;
import com.ibm.ws.sib.matchspace.MatchSpaceKey;

/**
 * Each identifier is read from the wrapped publication's properties, looked up by the identifier's
 * name.
 */
public class PubMatchKey implements MatchSpaceKey {
	
	/**
	 * The wrapped Publication object
	 */
	Publication publication = null;
	
	
	/**
	 * Creates a new instance of this class.
	 * 
	 * @param aPub The Publication to be wrapped 
	 */
	public PubMatchKey(Publication aPub){
		publication = aPub;
	}
	
    /** 
     * MatchSpaceKey interface:
     * Get the value of the named Identifier from the publication properties
     * @param identifier the identifier to look up
     * @param ignoreType if false, a value that does not fit the identifier's type is returned as null
     */
    public Object getIdentifierValue(Identifier identifier, boolean ignoreType) throws BadMessageFormatMatchingException {
    	
    	// With no properties map, every identifier resolves to null, the same as an absent
    	// property.
    	if (publication.getProperties() == null) {
    		return null;
    	}
    	
    	Object value = publication.getProperties().get(identifier.getName());
    	// When types are checked, a value whose class does not fit is reported as null, exactly
    	// like a missing one.
    	if(!ignoreType && value != null) {
			switch (identifier.getType()) {
			case (-6): // boolean
				if(!(value instanceof Boolean))
					value = null;
				break;
			case (-5): // string
				if(!(value instanceof String))
					value = null;
				break;
			case (0): // untyped
				break;
			// Every other type code is treated as numeric and accepts any Number subclass.
			default: 
				if(!(value instanceof Number))
					value = null;
			}
    	}
        return value;
    }
}
