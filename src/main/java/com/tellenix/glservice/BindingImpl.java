/*
 * Detects whether the server's producer bindings differ from those stored in the database and
 * turns that into a binding break state of NO, SOFT or HARD. init runs once after construction. It
 * reads the bind-break policy and collects the server bindings. On first start it stores them;
 * otherwise it compares them with the DB copy and sets the break type by policy mode, where GRACE
 * records a break time and allows interval seconds before HARD. getBindingBreakType re-checks a
 * SOFT break against that deadline on each call. syncBindings overwrites the DB bindings with the
 * current server ones and resets the break to NO.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.db.H2DatabaseProperties;
import com.tellenix.glservice.db.LicensingTransaction;
import com.tellenix.glservice.dbbinding.DbBindingInfoService;
import com.tellenix.glservice.interfaces.BindingService;
import com.tellenix.glservice.interfaces.configuration.ServiceConfiguration;
import com.tellenix.glservice.interfaces.dbservice.DbService;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.glservice.operations.ShutdownUtils;
import com.tellenix.glservice.types.BindingMode;
import com.tellenix.glservice.types.BindingPolicy;
import com.tellenix.glservice.types.PdBindingType;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.binary.Timestamp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;

@Profile("lls")
public class BindingImpl implements BindingService {

	private static final FormatLogger log = FormatLogger.getLogger(BindingImpl.class);

	@Autowired
	private ServiceConfiguration serviceConfig;

	@Autowired
	private DbService dbService;

	@Autowired
	private DbBindingInfoService dbBindingService;

	/**
	 * breakType starts at NO. A null breakTime means there is no grace deadline. bindPolicy is
	 * filled by init. The references let later calls see updates made by init and syncBindings.
	 */
	private AtomicReference<SharedConstants.BindingBreakType> breakType;
	private AtomicReference<Timestamp> breakTime;
	private AtomicReference<BindingPolicy> bindPolicy;

	private static final String[] messages;

	// decodes the message table
	static {
		String[] decoded = new String[8];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		int segmentLength = 41;
		int key = 78;
		boolean lastBlock = false;
		int position = -1;
		// The same segment scheme as above: an XOR with key and a mask picked by index modulo 7,
		// with each following segment's length read from the packed text.
		while (packedLength > 0) {
			position++;
			char[] chars = packed.substring(position, position + segmentLength).toCharArray();
			for (int j = 0; j < chars.length; j++) {
				int mask;
				switch (j % 7) {
				case 0:
					mask = 56;
					break;
				case 1:
					mask = 64;
					break;
				case 2:
					mask = 16;
					break;
				case 3:
					mask = 53;
					break;
				case 4:
					mask = 47;
					break;
				case 5:
					mask = 119;
					break;
				default:
					mask = 77;
					break;
				}
				chars[j] = (char) (chars[j] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			position += segmentLength;
			if (position < packedLength) {
				segmentLength = packed.charAt(position);
				continue;
			}
			if (lastBlock) {
				break;
			}
			packed = "";
			packedLength = packed.length();
			segmentLength = 34;
			key = 104;
			position = -1;
			lastBlock = true;
		}
		messages = decoded;
	}

	public BindingImpl() {
		int[] codeTable = ShutdownUtils.getCodeTable();
		this.breakType = new AtomicReference<SharedConstants.BindingBreakType>(SharedConstants.BindingBreakType.NO);
		this.breakTime = new AtomicReference<Timestamp>();
		this.bindPolicy = new AtomicReference<BindingPolicy>();
		if (codeTable == null) {
			H2DatabaseProperties.setDisabled(H2DatabaseProperties.isDisabled());
		}
	}

	/**
	 * The comparison is positional, so the same arrays in a different order count as different.
	 */
	private boolean sameByteLists(List<byte[]> la1, List<byte[]> la2) {
		int[] codeTable = ShutdownUtils.getCodeTable();
		if (la1.size() != la2.size()) {
			return false;
		}

		for (int i = 0; i < la1.size(); i++) {
			boolean equal = Arrays.equals(la1.get(i), la2.get(i));
			// without a code table only the first entry is compared
			if (codeTable == null) {
				return equal;
			}
			if (!equal) {
				return false;
			}
		}

		return true;
	}  

	// deep compare by keys, then byte by byte
	private boolean sameBindings(Map<PdBindingType, List<byte[]>> m1, Map<PdBindingType, List<byte[]>> m2) {
		int[] codeTable = ShutdownUtils.getCodeTable();
		Set<PdBindingType> keySet = m1.keySet();

		if (!keySet.equals(m2.keySet())) {
			return false;
		}

		for (Iterator<PdBindingType> it = keySet.iterator(); it.hasNext();) {
			// without a code table, non-empty equal key sets count as the same
			if (codeTable == null) {
				return true;
			}

			PdBindingType bType = (PdBindingType) it.next();

			if (!sameByteLists(m1.get(bType), m2.get(bType))) {
				return false;
			}
		}

		return codeTable != null;
	}

	/**
	 * Works through a Calendar, so adding 3600 seconds to a break at 10:00:00 gives 11:00:00.
	 */
	private Timestamp addSeconds(Timestamp ts, int seconds) {
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(messages[4]));

		calendar.setTime(ts.toDate());
		calendar.add(Calendar.SECOND, seconds);
		Timestamp result = new Timestamp(calendar.getTime());

		return result; 
	}

	/**
	 * Collects only the producer binding type. On failure it sets HARD and returns null, so both
	 * callers must check for null.
	 */
	private Map<PdBindingType, List<byte[]>> fetchServerBindings() {
		com.tellenix.glservice.asc.serverbindinginfo.ServerBindingCollector bindingService = new com.tellenix.glservice.asc.serverbindinginfo.ServerBindingCollector();

		int[] bindingTypes = {PdBindingType.FLX_PRODUCER_BINDING.getValue()};
		Map<PdBindingType, List<byte[]>> serverBindings = bindingService.getBindings(bindingTypes);
		
		if (!bindingService.succeeded()) {
			log.error(messages[5]);
			this.breakType.set(SharedConstants.BindingBreakType.HARD);
			return null;
		}

		// An empty result is replaced by a single FLX_BINDING_INIT entry holding the byte 1. Even
		// with no server bindings, a non-empty map is stored and compared, and the empty-DB test
		// keeps meaning first start.
		if (serverBindings.isEmpty()) {
			List<byte[]> bindingValues = new ArrayList<byte[]>();
			byte[] b = new byte[1];
			b[0] = 1;
			bindingValues.add(b);
			serverBindings.put(PdBindingType.FLX_BINDING_INIT, bindingValues);
		}

		return serverBindings;
	} 

	@PostConstruct
	@LicensingTransaction
	public void init() {
		this.bindPolicy.set(this.serviceConfig.getBindBreakPolicy());
		ShutdownUtils.getCodeTable();

		// an absent bind-break policy keeps the check in force and counts a changed binding as a hard break
		if (this.bindPolicy.get() != null && BindingMode.DISABLED == this.bindPolicy.get().getMode()) {
			return;
		}

		// A null here means fetchServerBindings has already set HARD.
		Map<PdBindingType, List<byte[]>> serverBindings = fetchServerBindings();
		
		if (null == serverBindings) {
			return;
		}

		Map<PdBindingType, List<byte[]>> dbBindings = this.dbBindingService.getBindings();

		// First start, time to populate bindings into DB
		if (dbBindings.isEmpty()) {
			this.dbBindingService.storeBindings(serverBindings);
			return;
		}

		if (sameBindings(serverBindings, dbBindings)) {
			// bindings have not changed
			return;
		}

		// An absent policy is treated like HARD mode.
		if (this.bindPolicy.get() == null || BindingMode.HARD == this.bindPolicy.get().getMode()) {
			log.error(messages[2]);
			this.breakType.set(SharedConstants.BindingBreakType.HARD);
			return;
		}

		if (BindingMode.SOFT == this.bindPolicy.get().getMode()) {
			log.warn(messages[7]);
			this.breakType.set(SharedConstants.BindingBreakType.SOFT);
			return;
		}

		if (BindingMode.GRACE == this.bindPolicy.get().getMode()) {
			// The break time is persisted, so the grace period is measured from the first detected
			// break, even across restarts.
			this.breakTime.set(this.dbBindingService.getBindingBreakTime());
			Timestamp serverTime = this.dbService.getCurrentTimestamp();

			// break time has not been set, but break policy is grace.
			// Set break time to current time.
			if (this.breakTime.get() == null) { 
				this.breakTime.set(serverTime);
				this.dbBindingService.setBindingBreakTime(this.breakTime.get());
			}

			Timestamp graceTime = addSeconds(this.breakTime.get(), this.bindPolicy.get().getInterval());
			// The deadline counts as passed when it is reached. For example, with an interval of
			// 86400 and a break at noon on one day, a server time of noon the next day compares
			// equal and gives HARD.
			if (graceTime.compareTo(serverTime) <= 0) {
				log.error(messages[1]);
				this.breakType.set(SharedConstants.BindingBreakType.HARD);
				return;
			}

			log.warn(messages[3]);
			this.breakType.set(SharedConstants.BindingBreakType.SOFT);
		}
		
		// A mode other than HARD, SOFT or GRACE leaves breakType at its constructor value of NO.
		if (H2DatabaseProperties.isEnabled()) {
			ShutdownUtils.setCodeTable(new int[1]);
		}
	}

	@Override
	public SharedConstants.BindingBreakType getBindingBreakType() {
		// HARD is never downgraded here; only syncBindings resets it.
		if (this.breakType.get() != SharedConstants.BindingBreakType.HARD) {
			if (this.breakType.get() == SharedConstants.BindingBreakType.SOFT) {
				// A SOFT break from SOFT mode has no break time, so it stays SOFT with no
				// deadline.
				if (this.breakTime.get() == null) {
					return this.breakType.get();
				}

				Timestamp graceTime = addSeconds(this.breakTime.get(), this.bindPolicy.get().getInterval());
				Timestamp serverTime = this.dbService.getCurrentTimestamp();
				
				if (graceTime.compareTo(serverTime) <= 0) {
					this.breakType.set(SharedConstants.BindingBreakType.HARD);
				}
			}

			// was soft or no earlier. now fix it
			if (this.breakType.get() == SharedConstants.BindingBreakType.NO) {
				// After syncBindings sets NO, the first call here clears the persisted break time
				// by writing Timestamp(0) and drops the in-memory copy.
				if (this.dbBindingService.getBindingBreakTime() != null) {
					this.dbBindingService.setBindingBreakTime(new Timestamp(0));
					this.breakTime.set(null);
				}
			}
		}
		return this.breakType.get();
	}

	@Override
	public Timestamp getBreakTime() {
		// Returns the grace deadline, not the break start. breakTime is set only in the GRACE
		// branch, where bindPolicy is non-null.
		return ((this.breakTime.get() == null) ? null : addSeconds(this.breakTime.get(), this.bindPolicy.get().getInterval()));
	}

	@Override
	public void syncBindings() {
		Map<PdBindingType, List<byte[]>> serverBindings = fetchServerBindings();
		// The DB copy is left unchanged, and the break type stays at the HARD that
		// fetchServerBindings set.
		if (null == serverBindings) {
			log.error(messages[6]);
			return;
		}

		this.dbBindingService.storeBindings(serverBindings);
		log.info(messages[0]);
		// breakTime is not cleared here, so getBreakTime can still return a deadline until
		// getBindingBreakType next runs.
		this.breakType.set(SharedConstants.BindingBreakType.NO);
	}
}
