/*
 * Saves and deletes users through the Spring Data repository. The class also holds one static
 * string-array buffer shared by all callers, which the reservation entry and reservation group
 * repositories read and replace.
 */
package com.tellenix.glservice.repositories.custom;

import com.tellenix.glservice.entities.GlsUserEntity;
import com.tellenix.glservice.interfaces.persistence.GlsUser;
import com.tellenix.glservice.interfaces.persistence.GlsUserRepositoryCustom;
import com.tellenix.glservice.repositories.GlsUserRepository;

import org.springframework.beans.factory.annotation.Autowired;

public class GlsUserRepositoryCustomImpl implements GlsUserRepositoryCustom {
	@Autowired
	private GlsUserRepository rep;

	private static String[] buffer;

	static {
			// Runs once at class load and gives the buffer a two-slot array, so the buffer stays
			// non-null unless setBuffer is later passed null.
			if(getBuffer() == null)
				GlsUserRepositoryCustomImpl.setBuffer(new String[2]);
	}

	@Override
	public GlsUser save(GlsUser entity) {
		return rep.save((GlsUserEntity) entity);
	}

	@Override
	public void delete(GlsUser entity) {
		rep.delete((GlsUserEntity) entity);
	}

	
	public static void setBuffer(String[] newBuffer) {
		buffer = newBuffer;
	}
	
	public static String[] getBuffer() {
		return buffer;
	}
}
