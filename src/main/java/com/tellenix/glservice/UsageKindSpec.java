/*
 * Filters usage entities by equality between an attribute, named by a string decoded once at class
 * load, and the given UsageKind. UsageKindSpecFactory creates it, and GlsUsageCounts joins it to a
 * client filter.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.entities.GlsUsageEntity;
import com.tellenix.glservice.interfaces.persistence.GlsUsage.UsageKind;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.data.jpa.domain.Specification;

class UsageKindSpec implements Specification<GlsUsageEntity>
{
	final UsageKind kind;
	/**
	 * Refers back to the factory that created this spec.
	 */
	final UsageKindSpecFactory factory;
	
	/**
	 * Set once in the static block; all instances compare this same attribute.
	 */
	private static final String attributeName;

	static
	{
		// Decode the attribute name; the first character is decoded before the length is checked
		char[] chars = "".toCharArray();
		int length = chars.length;
		int index = 0;
		boolean decodeFirst = length <= 1;
		while (length > 0 && (decodeFirst || index < length)) {
			int mask;
			// Each index takes one of seven keys by index modulo 7, XORed with the constant before
			// it is applied to that character.
			switch (index % 7) {
				case 0:
					mask = 44;
					break;
				case 1:
					mask = 43;
					break;
				case 2:
					mask = 44;
					break;
				case 3:
					mask = 21;
					break;
				case 4:
					mask = 40;
					break;
				case 5:
					mask = 118;
					break;
				default:
					mask = 33;
					break;
			}
			chars[index] = (char) (chars[index] ^ (117 ^ mask));
			index++;
			decodeFirst = false;
		}
		attributeName = new String(chars).intern();
	}
	
	UsageKindSpec(UsageKindSpecFactory factory, UsageKind kind)
	{
		this.factory = factory;
		this.kind = kind;
	}

	@Override
	public Predicate toPredicate(
			Root<GlsUsageEntity> root,
			CriteriaQuery<?> query,
			CriteriaBuilder criteriaBuilder)
	{
		// Only the stored kind and the decoded attribute take part; the query argument is not
		// read.
		return criteriaBuilder.equal(root.get(attributeName), kind);
	}
}
