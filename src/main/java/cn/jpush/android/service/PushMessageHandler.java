/*
 * Routes messages posted to the push service's handler by their `what` code. Some codes stop the
 * service, wake its worker thread, switch its mode or restart its connection. Code 1006 ends a
 * pending tag/alias request as a timeout, and code 1008 restarts the connection only while the
 * given sequence is still pending. Integer payloads come in `msg.obj`; one that is missing or not
 * an Integer reads as 0.
 */
package cn.jpush.android.service;

import android.os.Handler;
import android.os.Message;

import cn.jpush.android.api.ErrorCode;
import cn.jpush.android.api.TagAliasCallback;
import cn.jpush.android.api.TagAliasResult;
import cn.jpush.android.util.Logger;

/**
 * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
 * creates it, and every branch below runs on that thread.
 */
final class PushMessageHandler extends Handler {
	/**
	 * Filled once by the static block; entry 0 is the text passed to `onStopped`, and entries 1 to
	 * 3 are text pieces used by the default and 1008 branches.
	 */
	private static final String[] STRINGS;
	
	final PushService pushService;

	// Decodes the obfuscated string table used by this class.
	static {
		String[] strings = new String[4];
		String encoded = "";
		int step = -1;
		String[] result = strings;
		int index = 0;
		outer: while (true) {
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int pos;
			int skipDecode;
			if (length == 1) {
				pos = 0;
				skipDecode = 0;
			} else {
				pos = 0;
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
								key = 92;
								break;
							case 1:
								key = 70;
								break;
							case 2:
								key = 25;
								break;
							case 3:
								key = 21;
								break;
							default:
								key = 111;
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
							encoded = "";
							index = 2;
							strings = result;
							step = 1;
							continue outer;
						case 1:
							strings[index] = decoded;
							index = 3;
							strings = result;
							encoded = "";
							step = 2;
							continue outer;
						case 2:
							strings[index] = decoded;
							STRINGS = result;
							break outer;
						default:
							strings[index] = decoded;
							encoded = "";
							index = 1;
							strings = result;
							step = 0;
							continue outer;
					}
				}
				skipDecode = 0;
			}
		}
	}

	PushMessageHandler(PushService service) {
		super();
		this.pushService = service;
	}

	@Override
	public final void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
		case 1001:
			Logger.info();
			// Shutdown runs before `stopSelf`, and the service is told it stopped, with code 0,
			// only after both.
			pushService.shutdown();
			pushService.stopSelf();
			pushService.onStopped(0, STRINGS[0]);
			break;
		case 1003:
			pushService.stopSelf();
			break;
		case 1002:
			// The worker is woken only while its thread exists and is running; otherwise the
			// message is dropped.
			if (pushService.workerThread != null && pushService.workerThread.isAlive()) {
				pushService.wakeWorker();
			}
			break;
		case 1004:
			PushService.switchMode(pushService, true);
			break;
		case 1005:
			PushService.switchMode(pushService, false);
			break;
		case 1006:
			// 0 means no sequence: a null or non-Integer `msg.obj` makes the cast throw, the error
			// is ignored and the whole branch is skipped.
			int timedOutSequence = 0;
			try {
				timedOutSequence = (Integer) msg.obj;
			} catch (Exception e) {
			}
			if (timedOutSequence != 0) {
				TagAliasResult result = ServiceInterface.getTagAliasResult(timedOutSequence);
				if (result != null) {
					TagAliasCallback callback = result.callback;
					if (callback != null) {
						// The caller's callback gets the timeout code along with the alias and
						// tags it originally asked for.
						callback.gotResult(
								ErrorCode.TIMEOUT,
								result.alias, result.tags);
					}
				}
				// The entry is removed even when no result or callback was found, so a second
				// timeout for the same sequence finds nothing.
				ServiceInterface.removeTagAliasResult(timedOutSequence);
			}
			break;
		case 1007:

			Logger.warn();
			PushService.restartConnection(pushService);
			break;
		case 1008:
			int pendingSequence = 0;
			try {
				pendingSequence = (Integer) msg.obj;
			} catch (Exception e) {

			}
			// A restart happens only if the service still lists this sequence as pending; a
			// sequence already answered leaves the connection alone.
			if (PushService.isPendingSequence(pushService, pendingSequence)) {
				new StringBuilder(STRINGS[2]).append(pendingSequence).append(STRINGS[3]).append(msg.what).toString();
				Logger.warn();
				PushService.restartConnection(pushService);
			}
			break;
		default:
			new StringBuilder(STRINGS[1]).append(msg.what).toString();
			Logger.verbose();
		}
	}

}
