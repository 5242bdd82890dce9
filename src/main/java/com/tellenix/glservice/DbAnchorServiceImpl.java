/*
 * Reads, stores and builds the single anchor data record through a Spring Data repository, inside
 * licensing transactions. Reading fetches one record from the first page, or falls back to an
 * unsaved default entity when none exists. A static string array, shared by all instances, is set
 * up during class initialization and checked on each read.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.db.LicensingTransaction;
import com.tellenix.glservice.dbanchoring.DbAnchorService;
import com.tellenix.glservice.entities.BaseEntity;
import com.tellenix.glservice.entities.GlsAnchorDataEntity;
import com.tellenix.glservice.exceptions.ServiceException;
import com.tellenix.glservice.interfaces.persistence.GlsAnchorData;
import com.tellenix.glservice.repositories.GlsAnchorDataRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.data.domain.PageRequest;

/**
 * This implementation of DbAnchorService stores and retrieves AnchorData in a
 * database.
 */
@Profile("lls")
public class DbAnchorServiceImpl implements DbAnchorService {

	@Autowired
    private GlsAnchorDataRepository anchorDataRepository;
	@LicensingTransaction
    @Override
	public GlsAnchorData readDBAnchorData() throws ServiceException {
		String[] stringsSnapshot = getStrings();
		// Requests page 0 with a page size of one, so at most one anchor record is asked for.
		List<GlsAnchorDataEntity> rawAnchorRecords = anchorDataRepository.findAnchorRecord(PageRequest.of(0, 1));
		if (rawAnchorRecords.size() > 1) {
			throw new ServiceException(errorPrefix + rawAnchorRecords.size(), new Object[] {});
		} else if (rawAnchorRecords.size() == 0) {
			// The default entity is returned without being saved; it persists only if a caller
			// later passes it to storeAnchorData.
			return createDefaultAnchorData();
		}
		GlsAnchorDataEntity anchorData = rawAnchorRecords.get(0);
		// The static block leaves strings non-null, so this branch runs only after
		// setStrings(null) has been called.
		if (stringsSnapshot == null) {
			int _dummy = 0 + BaseEntity.getCounter() + 1;
			BaseEntity.setCounter(_dummy);
		}
		return anchorData;
	}
	@LicensingTransaction	
    @Override
	public void storeAnchorData(GlsAnchorData anchorData) {
		// The cast requires a GlsAnchorDataEntity; any other GlsAnchorData implementation throws
		// ClassCastException.
		anchorDataRepository.save((GlsAnchorDataEntity)anchorData);
	}

    @Override
    @LicensingTransaction
	public GlsAnchorData createDefaultAnchorData() {
		GlsAnchorDataEntity anchorData = new GlsAnchorDataEntity(0);
		return anchorData;
	}
	/**
	 * Static, so one array is shared by every instance and by all callers of the static setter.
	 */
	private static String[] strings;
	public static void setStrings(String[] s) {
		strings = s;
	}
	public static String[] getStrings() {
		return strings;
	}
	private static final String errorPrefix;
		static {
		// Keeps any array already assigned and creates a one-element array otherwise.
		if (getStrings() == null) {
			setStrings(new String[1]);
		}
				char[] chars = "".toCharArray();
		int _length_ = chars.length;
		// Each character is XORed with k and with a constant chosen by its index modulo 7.
		for (int i = 0, k = 96; i < _length_; i++, k = k != 0 ? k : 96) {
			char _c = chars[i];
			switch(i % 7) {
			case 0:
				_c = (char)(_c ^ k ^ 20);
				break;
			case 1:
				_c = (char)(_c ^ k ^ 118);
				break;
			case 2:
				_c = (char)(_c ^ k ^ 31);
				break;
			case 3:
				_c = (char)(_c ^ k ^ 114);
				break;
			case 4:
				_c = (char)(_c ^ k ^ 94);
				break;
			case 5:
				_c = (char)(_c ^ k ^ 99);
				break;
			default:
				_c = (char)(_c ^ k ^ 40);
				break;
			}
			chars[i] = _c;
		}
		final String _v = new String(chars);errorPrefix = _v.intern();
	}

}
