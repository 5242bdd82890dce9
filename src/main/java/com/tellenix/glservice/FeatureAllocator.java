/*
 * Allocates license feature counts against a shared list of pending FeatureRequest2 entries.
 * allocate builds those entries from usage records, and allocateRequested then matches each
 * request against entries with the same name and an equal or newer version. A positive request
 * draws down available counts and a negative one returns them; pending entries that no request
 * matched are marked inactive. getAllocatedFeatures reports unprocessed pending entries together
 * with the partition features set through setPartitionFeatures. Because all three methods read or
 * mutate the same pending list, allocate must run first, and every result passes through
 * UsageAggregator.sortedFeatures.
 */
package com.tellenix.glservice;

import com.tellenix.glservice.interfaces.RequestOutcome;
import com.tellenix.lm.binary.Feature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class FeatureAllocator implements FeatureSource {
	private static final FormatLogger LOG = FormatLogger.getLogger(FeatureAllocator.class);

	private final ModelResult modelResult;
	/**
	 * Filled only by allocate; allocateRequested mutates these entries in place (allocated,
	 * returned, available, matched, owner), so later reads see those changes.
	 */
	private final List<FeatureRequest2> pendingFeatures;
	private final RequestOutcome outcome;
	/**
	 * The whole license request: its id is passed to outcome.reject, and containsFeature decides
	 * whether an unmatched negative count may be returned.
	 */
	private final LicenseRequest request;

	/**
	 * Replaced wholesale by setPartitionFeatures and appended unchanged after the pending entries
	 * in getAllocatedFeatures.
	 */
	private List<FeatureRequest2> partitionFeatures = new ArrayList<>();
	private final UsageAggregator collector = new UsageAggregator();

	public FeatureAllocator(LicenseRequest obj, RequestOutcome outcome, ModelResult modelResult) {
		ExpiryCalculator.getFlags();
		this.pendingFeatures = new ArrayList<>();
		this.request = obj;
		this.outcome = outcome;
		this.modelResult = modelResult;
		if (FeatureRequest2.getState() == null) {
			int[] array = new int[4];
			ExpiryCalculator.setFlags(array);
		}
	}

	@Override
	public void setPartitionFeatures(List<FeatureRequest2> partitionParms) {
		this.partitionFeatures = partitionParms;
	}

	@Override
	public Optional<List<FeatureRequest2>> getAllocatedFeatures() {
		final List<FeatureRequest2> result = new ArrayList<>();
		int[] flags = ExpiryCalculator.getFlags();
		Iterator<FeatureRequest2> it1 = pendingFeatures.iterator();
		while (true) {
			if (it1.hasNext()) {
				FeatureRequest2 p = it1.next();
				boolean processed = p.isProcessed();
				if (flags != null) {
					break;
				}
				// An unprocessed entry reports its whole available count as allocated; for
				// example, an entry built from a usage of 5 reports 5.
				if (!processed) {
					p.setAllocated(p.getAvailable());
					result.add(p);
				}
				continue;
			}
			result.addAll(partitionFeatures);
			break;
		}
		return collector.sortedFeatures(result);
	}

	@Override
	public List<FeatureRequest2> allocate(List<FeatureUsage> featureUsages) {
		int[] flags = ExpiryCalculator.getFlags();
		Iterator<FeatureUsage> it1 = featureUsages.iterator();
		while (it1.hasNext()) {
			FeatureUsage featureUsage = it1.next();
			// Usages with a zero or negative count create no pending entry.
			if (featureUsage.getCount() > 0L) {
				// Partial usages pass the count through the constructor, while the others receive
				// it through setAvailable.
				if (featureUsage.isPartial()) {
					final FeatureRequest2 pending =
							new FeatureRequest2(
									featureUsage.getName(),
									featureUsage.getVersion(),
									0L,
									0L,
									featureUsage.getCount(),
									false);
					pending.setOwner(featureUsage.getOwner());
					pendingFeatures.add(pending);
					if (flags == null) {
						continue;
					}
				}
				final FeatureRequest2 pending =
						new FeatureRequest2(
								featureUsage.getName(),
								featureUsage.getVersion(),
								0L,
								0L,
								0L,
								false);
				pending.setAvailable(featureUsage.getCount());
				pending.setOwner(featureUsage.getOwner());
				pendingFeatures.add(pending);
			}
			if (flags != null) {
				break;
			}
		}
		return this.pendingFeatures;
	}

	@Override
	public Optional<List<FeatureRequest2>> allocateRequested(List<FeatureRequest2> requests) {
		int[] flags = ExpiryCalculator.getFlags();
		final List<FeatureRequest2> result = new ArrayList<>();
		boolean nextChecked;
		int sign = 0;
		Iterator<FeatureRequest2> iterator2 = requests.iterator();
		while (true) {
			if (iterator2.hasNext()) {
				FeatureRequest2 request = iterator2.next();
				List<FeatureRequest2> featureList = this.findMatchingFeatures(request, pendingFeatures);
				long elemCnt = request.getLongCount();
				// The sign of the requested count picks the branch below: returning units when
				// negative, allocating them otherwise.
				sign = elemCnt < 0 ? -1 : (elemCnt == 0 ? 0 : 1);
				if (flags != null) {
					nextChecked = true;
					break;
				}
				// negative counts walk the matches newest version first, positive ones largest availability first
				if (sign < 0) {
					Collections.reverse(featureList);
				} else {
					featureList = featureList.stream().sorted(Comparator.comparing(FeatureRequest2::getAvailable).reversed()).collect(Collectors.toList());
				}
				if (!featureList.isEmpty()) {
					long feature = 0L;
					Iterator<FeatureRequest2> it3 = featureList.iterator();
					while (it3.hasNext()) {
						FeatureRequest2 featureDTO = it3.next();
						// Every match records this request's count as requested before the
						// branches below compare against it.
						featureDTO.setRequested(request.getLongCount());
						if (elemCnt >= 0L) {
							// A match with nothing available but a positive requested count adds
							// that count to the shortfall held in feature instead of supplying
							// units.
							if (featureDTO.getAvailable() == 0L && featureDTO.getRequested() > 0L) {
								feature += featureDTO.getRequested();
							} else {
								// Take units greedily from each match; a request of 10 against
								// matches with 6 and 4 available allocates 6, leaving 4, then 4,
								// leaving 0.
								featureDTO.setAllocated(Math.min(featureDTO.getAvailable(), elemCnt));
								elemCnt = Math.max(0L, elemCnt - featureDTO.getAvailable());
							}
						} else if (featureDTO.getAvailable() == 0L && featureDTO.getRequested() > 0L) {
							if (Math.abs(elemCnt) <= featureDTO.getRequested()) {
								request.setNeeded(featureDTO.getRequested() + elemCnt);
								elemCnt = 0L;
								result.add(request);
							} else {
								elemCnt = elemCnt + featureDTO.getRequested();
							}
						} else {
							// Give back what this match holds; a request of -5 against matches
							// with 3 and 4 available returns 3 (elemCnt -2), then 2 (available
							// left 2, elemCnt 0).
							long b = Math.min(featureDTO.getAvailable(), Math.abs(elemCnt));
							featureDTO.setReturned(b);
							featureDTO.setAvailable(featureDTO.getAvailable() - b);
							elemCnt = elemCnt + b;
						}
						result.add(featureDTO);
						featureDTO.setMatched(true);
						featureDTO.setOwner(request.getOwner());
					}
					// If units are still missing, the model either rejects the whole request by id
					// or records the request itself with needed set to the larger shortfall.
					if (elemCnt > 0L || feature > 0L) {
						if (!this.modelResult.isAllowed()) {
							outcome.reject(this.request.getRequestId());
						} else {
							request.setNeeded(Math.max(elemCnt, feature));
							request.setAllocated(elemCnt);
							result.add(request);
						}
					}
					continue;
				}
				// With no matching entry, a positive count is allocated in full; a negative count
				// is returned only if the license request names the feature; when the model
				// disallows, nothing is added.
				if (this.modelResult.isAllowed()) {
					if (request.getLongCount() > 0L) {
						request.setNeeded(request.getLongCount());
						request.setAllocated(request.getLongCount());
						result.add(request);
					} else if (request.getLongCount() < 0L && this.request.containsFeature(request.getName())) {
						request.setReturned(Math.abs(request.getLongCount()));
						result.add(request);
					}
				}
				continue;
			}
			// Once every request has been handled, the second loop walks the pending entries;
			// nextChecked false means hasNext has not yet been evaluated into sign.
			iterator2 = pendingFeatures.iterator();
			nextChecked = false;
			break;
		}
		while (true) {
			if (nextChecked) {
				if (sign != 0) {
					FeatureRequest2 featureDTO = iterator2.next();
					// Pending entries that no request touched are reported as inactive.
					if (!featureDTO.isMatched()) {
						featureDTO.setActive(false);
						result.add(featureDTO);
					}
					if (flags == null) {
						nextChecked = false;
						continue;
					}
				}
				return this.collector.sortedFeatures(result);
			}
			sign = iterator2.hasNext() ? 1 : 0;
			nextChecked = true;
		}
	}

	/**
	 * Returns the entries with the same name whose version compares equal to or newer than the
	 * requested one, sorted oldest version first; a null argument gives an empty list.
	 */
	private List<FeatureRequest2> findMatchingFeatures(FeatureRequest2 request, List<FeatureRequest2> availableFeatures) {
		if (request == null || availableFeatures == null) {
			return Collections.emptyList();
		}
		Comparator<FeatureRequest2> cmp = (p1, p2) -> Feature.compareVersions(p1.getVersion(), p2.getVersion());
		Predicate<FeatureRequest2> pred =
				p -> p.getName().equals(request.getName()) && Feature.compareVersions(p.getVersion(), request.getVersion()) >= 0;
		return availableFeatures.stream()
				.filter(pred)
				.sorted(cmp)
				.collect(Collectors.toList());
	}
}
