/*
 * Runs one background reporting job whose `action` picks what to upload: scheme info, an exit
 * list, a single once-info record, or a combined report of all three with app and system info.
 * Each upload first needs `PushService.reportAllowed` and `AppConfig.collectEnabled`. The combined
 * report keeps the last values it sent in static fields on `PushService`, and `isUnchanged`
 * compares against them to skip repeats. `finish()` runs after every path, including early returns
 * and errors.
 */
package cn.jpush.android.service;

import android.content.Context;

import cn.jpush.android.AppConfig;
import cn.jpush.android.task.BaseTask;
import cn.jpush.android.util.JsonBuilder;
import cn.jpush.android.util.Logger;
import cn.jpush.android.util.ReportSender;
import cn.jpush.android.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PushReporter extends BaseTask {
	private static final String[] STRINGS;
	
	/**
	 * The service whose application context is used to send each report.
	 */
	final PushService pushService;

	// Decodes the obfuscated string table used by this class.
	static {
		String[] strings = new String[17];
		int index = 0;
		String encoded = "";
		int step = -1;
		outer: while (true) {
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int pos = 0;
			int skipDecode;
			if (length == 1) {
				skipDecode = 0;
			} else {
				skipDecode = 1;
			}
			while (true) {
				if (skipDecode == 0) {
					int keyIndex = pos;
					char[] buffer = chars;
					while (true) {
						char current = buffer[pos];
						int key;
						switch (keyIndex % 5) {
							case 0:
								key = 29;
								break;
							case 1:
								key = 79;
								break;
							case 2:
								key = 53;
								break;
							case 3:
								key = 110;
								break;
							default:
								key = 14;
								break;
						}
						buffer[pos] = (char) (key ^ current);
						pos = keyIndex + 1;
						if (length != 0) {
							break;
						}
						buffer = chars;
						keyIndex = pos;
						pos = length;
					}
					skipDecode = 1;
					continue;
				}
				if (length <= pos) {
					String decoded = new String(chars).intern();
					switch (step) {
						case 0:
							strings[index] = decoded;
							index = 2;
							encoded = "";
							step = 1;
							continue outer;
						case 1:
							strings[index] = decoded;
							index = 3;
							encoded = "";
							step = 2;
							continue outer;
						case 2:
							strings[index] = decoded;
							index = 4;
							encoded = "";
							step = 3;
							continue outer;
						case 3:
							strings[index] = decoded;
							index = 5;
							encoded = "";
							step = 4;
							continue outer;
						case 4:
							strings[index] = decoded;
							index = 6;
							encoded = "";
							step = 5;
							continue outer;
						case 5:
							strings[index] = decoded;
							index = 7;
							encoded = "";
							step = 6;
							continue outer;
						case 6:
							strings[index] = decoded;
							index = 8;
							encoded = "";
							step = 7;
							continue outer;
						case 7:
							strings[index] = decoded;
							index = 9;
							encoded = "";
							step = 8;
							continue outer;
						case 8:
							strings[index] = decoded;
							index = 10;
							encoded = "";
							step = 9;
							continue outer;
						case 9:
							strings[index] = decoded;
							index = 11;
							encoded = "";
							step = 10;
							continue outer;
						case 10:
							strings[index] = decoded;
							index = 12;
							encoded = "";
							step = 11;
							continue outer;
						case 11:
							strings[index] = decoded;
							index = 13;
							encoded = "";
							step = 12;
							continue outer;
						case 12:
							strings[index] = decoded;
							index = 14;
							encoded = "";
							step = 13;
							continue outer;
						case 13:
							strings[index] = decoded;
							index = 15;
							encoded = "";
							step = 14;
							continue outer;
						case 14:
							strings[index] = decoded;
							index = 16;
							encoded = "";
							step = 15;
							continue outer;
						case 15:
							strings[index] = decoded;
							STRINGS = strings;
							break outer;
						default:
							strings[index] = decoded;
							index = 1;
							encoded = "";
							step = 0;
							continue outer;
					}
				}
				skipDecode = 0;
			}
		}
	}
	
	/**
	 * `action` is handed to the base task and later picks the branch in `uploadReports`; the other
	 * flags pass through unchanged.
	 */
	PushReporter(PushService service, Context context, String action, boolean enableNet, boolean enablePhone) {
		super(context, action, enableNet, enablePhone);
		this.pushService = service;
	}
	
	@Override
	public final void uploadReports() {

		try {
			// This global gate is checked first; the return still reaches the `finally` below, so
			// the task is finished.
			if (!PushService.reportAllowed) {
				return;
			}
			// The actions are matched against fixed table entries in turn, and only the first
			// match runs; an unmatched action sends nothing.
			if (action.equals(STRINGS[15])) {
				if (AppConfig.collectEnabled) {
					JSONArray eagleScheme = getSchemeInfo();
					
					JSONObject params = JsonBuilder.buildReport(STRINGS[16], eagleScheme);
					// A null or empty report object is never sent.
					if (params != null && params.length() > 0) {
						ReportSender.send(pushService.getApplicationContext(), params);
						new StringBuilder(STRINGS[12]).append(params).toString();
						Logger.debug();
					}
				}
			} else if (action.equals(STRINGS[6])) {

				if (AppConfig.collectEnabled) {
					JSONArray eagleExitList = getExitList();
					
					JSONObject params = JsonBuilder.buildReport(STRINGS[13], eagleExitList);
					if (params != null && params.length() > 0) {
						ReportSender.send(pushService.getApplicationContext(), params);
						// This log line records the payload size in bytes of its string form,
						// using the platform's default charset.
						new StringBuilder(STRINGS[10]).append(params.toString().getBytes().length).toString();
						Logger.debug();
						new StringBuilder(STRINGS[12]).append(params).toString();
						Logger.debug();
					}
				}
			} else if (action.equals(STRINGS[5])) {
				if (AppConfig.collectEnabled) {
					String onceStr = getOnceInfo();
					// A null or empty once-info string means there is nothing to send.
					if (onceStr != null && !"".equals(onceStr)) {

						try {
							JSONObject oObject = new JSONObject(onceStr);
							JSONArray oArray = new JSONArray();
							oArray.put(oObject);
							JSONObject params = JsonBuilder.buildReport(STRINGS[11], oArray);
							if (params != null && params.length() > 0) {
								ReportSender.send(pushService.getApplicationContext(), params);
								new StringBuilder(STRINGS[12]).append(params).toString();
								Logger.debug();
							}
						} catch (JSONException e) {
							e.getMessage();
							Logger.warn();
						}
					}
				}
			} else if (action.equals(STRINGS[2])) {
				if (AppConfig.collectEnabled) {
					JSONArray eagleExitList = getExitList();
					JSONArray eagleSchemeInfo = getSchemeInfo();
					JSONArray onceSchemeInfo = new JSONArray();
					String onceInfoStr = getOnceInfo();
					// When none of the three parts differ from the last combined report, nothing
					// is sent and no stored value changes.
					if (isUnchanged(eagleExitList, eagleSchemeInfo, onceInfoStr)) {
						Logger.debug();
					} else {

						if (onceInfoStr != null && !"".equals(onceInfoStr)) {
							try {
								JSONObject oInfoObj = new JSONObject(onceInfoStr);
								onceSchemeInfo.put(oInfoObj);
							} catch (Exception e) {
								// A parse failure drops only the once part; the other parts are
								// still sent, and `lastOnceInfo` keeps its old value.
								onceSchemeInfo = null;
							}
						}
						JSONObject nativeInfo = new JSONObject();
						try {
							nativeInfo.put(STRINGS[14], STRINGS[3]);
							// The index is a base plus the seconds elapsed since a reference time;
							// for example, base 5, reference 1000 and a current time of 1060 s
							// give 65.
							nativeInfo.put(STRINGS[4],
									PushService.reportIndexBase
											+ Math.abs(System.currentTimeMillis()
													/ 1000L - PushService.reportIndexTime));
							nativeInfo.put(STRINGS[9], JsonBuilder.collectAppInfo(pushService
									.getApplicationContext()));
							nativeInfo.put(STRINGS[8], JsonBuilder.collectSystemInfo());
							if (eagleExitList != null && eagleExitList.length() > 0) {
								nativeInfo.put(STRINGS[1], eagleExitList);
								// Only the first entry's key is kept, because `isUnchanged`
								// compares the exit list by that key alone; a first element that
								// is not a JSON object throws and reaches the outer catch.
								PushService.lastExitListKey = ((JSONObject) eagleExitList.get(0)).optString(STRINGS[0]);
							}
							if (eagleSchemeInfo != null && eagleSchemeInfo.length() > 0) {
								nativeInfo.put(STRINGS[7], eagleSchemeInfo);
								// The whole scheme array is stored as text, so the next comparison
								// is an exact string match.
								PushService.lastSchemeInfo = eagleSchemeInfo.toString();
							}
							if (onceSchemeInfo != null && onceSchemeInfo.length() > 0) {
								nativeInfo.put(STRINGS[5], onceSchemeInfo);
								PushService.lastOnceInfo = onceInfoStr;
							}
							// This report is sent as built, without `JsonBuilder.buildReport`, and
							// the `last*` fields above are set before this call runs.
							ReportSender.send(pushService
									.getApplicationContext(), nativeInfo);
						} catch (JSONException e) {
						}
					}
				}
			}

		} catch (Exception e) {
			Logger.error();
		} finally {
			finish();
		}
	}
	
	// True when all three parts match what was reported last time.
    private static boolean isUnchanged(final JSONArray eagleExitList, final JSONArray eagleSchemeInfo, final String onceInfoStr) {
        // Null and empty strings count as equal, so an empty new value matches an empty stored
        // one; otherwise an exact string match is needed.
        if (StringUtil.isEmpty(onceInfoStr)) {
            if (!StringUtil.isEmpty(PushService.lastOnceInfo)) {
                return false;
            }
        } else {
            if (!onceInfoStr.equals(PushService.lastOnceInfo)) {
                return false;
            }
        }
        // With no stored scheme, a null or empty new array counts as unchanged, and any entries
        // count as a change.
        if (StringUtil.isEmpty(PushService.lastSchemeInfo)) {
            if (eagleSchemeInfo == null || eagleSchemeInfo.length() == 0) {
            } else {
                return false;
            }
        } else {
            // With a stored scheme, a null or empty new array counts as a change even though
            // nothing new would be sent.
            if (eagleSchemeInfo == null) {
                return false;
            }
            if (eagleSchemeInfo.length() == 0) {
                return false;
            }
            if (!PushService.lastSchemeInfo.equals(eagleSchemeInfo.toString())) {
                return false;
            }
            Logger.debug();
        }
        if (StringUtil.isEmpty(PushService.lastExitListKey)) {
            if (eagleExitList == null || eagleExitList.length() == 0) {
            } else {
                return false;
            }
        } else {
            if (eagleExitList == null) {
                return false;
            }
            if (eagleExitList.length() == 0) {
                return false;
            }
            try {
                JSONObject first = (JSONObject) eagleExitList.get(0);
                String firstKey = first.optString(STRINGS[0]);
                // If the first entry has no key, the key check is skipped and the exit list counts
                // as unchanged.
                if (!StringUtil.isEmpty(firstKey)) {
                    if (!firstKey.equals(PushService.lastExitListKey)) {
                        return false;
                    }
                }
            } catch (Exception e) {
                // A first element that is not a JSON object counts as a change, so a report is
                // built.
                return false;
            }
        }
        // Reached only when the once info, the scheme and the exit list all match the stored
        // values, the same check the combined branch uses to skip a send.
        return true;
    }

}
