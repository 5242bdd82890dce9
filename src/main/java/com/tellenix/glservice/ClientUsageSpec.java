/*
 * Filters usage entities to rows whose attribute, named by a string decoded once at class load,
 * equals the given client. GlsUsageCounts creates it and passes it to repository count queries.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.entities.GlsUsageEntity;
import com.tellenix.glservice.interfaces.persistence.GlsClient;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.data.jpa.domain.Specification;

class ClientUsageSpec implements Specification<GlsUsageEntity>
{

	final GlsClient client;
	/**
	 * Set once by the static block and shared by every instance; toPredicate uses it as the
	 * attribute to compare.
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
			// Each character's key is picked from seven values by index modulo 7 and then XORed
			// with the constant before it is applied to that character.
			switch (index % 7) {
				case 0:
					mask = 41;
					break;
				case 1:
					mask = 99;
					break;
				case 2:
					mask = 1;
					break;
				case 3:
					mask = 25;
					break;
				case 4:
					mask = 66;
					break;
				case 5:
					mask = 99;
					break;
				default:
					mask = 102;
					break;
			}
			chars[index] = (char) (chars[index] ^ (68 ^ mask));
			index++;
			decodeFirst = false;
		}
		// The transformed characters become the attribute name, interned so equal names share one
		// String instance.
		attributeName = new String(chars).intern();
	}
	
	ClientUsageSpec(GlsClient client)
	{
		this.client = client;
	}

	@Override
	public Predicate toPredicate(Root<GlsUsageEntity> root, CriteriaQuery<?> baseCriteria, CriteriaBuilder criteriaBuilder)
	{
		// Builds a single equality predicate against the client stored at construction;
		// GlsUsageCounts combines it with other conditions through Specification.where and and.
		return criteriaBuilder.equal(root.get(attributeName), client);
	}
}
