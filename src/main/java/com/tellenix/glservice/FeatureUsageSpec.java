/*
 * Filters usage entities to rows whose attribute, named by a string decoded once at class load,
 * equals the given feature. GlsUsageCounts creates it for its per-feature count.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.entities.GlsUsageEntity;
import com.tellenix.glservice.interfaces.persistence.GlsFeature;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.data.jpa.domain.Specification;

class FeatureUsageSpec implements Specification<GlsUsageEntity>
{

	final GlsFeature feature;
	/**
	 * Set once by the static block and shared by all instances; toPredicate reads it as the
	 * attribute path on the usage root.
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
			// Keys cycle through seven values by index modulo 7, each XORed with the constant and
			// then with the character at that index.
			switch (index % 7) {
				case 0:
					mask = 87;
					break;
				case 1:
					mask = 77;
					break;
				case 2:
					mask = 105;
					break;
				case 3:
					mask = 24;
					break;
				case 4:
					mask = 38;
					break;
				case 5:
					mask = 32;
					break;
				default:
					mask = 81;
					break;
			}
			chars[index] = (char) (chars[index] ^ (4 ^ mask));
			index++;
			decodeFirst = false;
		}
		attributeName = new String(chars).intern();
	}

	FeatureUsageSpec(GlsFeature feature)
	{
		this.feature = feature;
	}

	@Override
	public Predicate toPredicate(
			Root<GlsUsageEntity> root,
			CriteriaQuery<?> query,
			CriteriaBuilder criteriaBuilder)
	{
		// Only the stored feature and the decoded attribute take part in the predicate; the query
		// argument is not read.
		return criteriaBuilder.equal(root.get(attributeName), feature);
	}
}
