/*
 * Downloads one file over HTTP into app storage, with retries and resumption of partial downloads,
 * and reports the outcome to a DownloadListener. The constructor runs the whole retry loop on the
 * calling thread. Each pass calls download, decrements the DownloadInfo's retry budget, and turns
 * the returned status into a pause and retry, a restart, or a final onComplete code. download
 * either fetches the whole file, or, when resumeState holds a known total size for the URL, asks
 * for the remaining bytes with a range header and appends them. Progress goes to downloadedBytes
 * and totalBytes, and setting cancelled stops a transfer at its next buffer.
 */
package cn.jpush.android.service;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jpush.android.DownloadException;
import cn.jpush.android.data.DownloadInfo;
import cn.jpush.android.util.FileNameUtil;
import cn.jpush.android.util.FileVerifier;
import cn.jpush.android.util.Logger;
import cn.jpush.android.util.StorageUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

public final class FileDownloader {
	/**
	 * Caps restarts after status 2 (corrupted file deleted); the third such restart makes the next
	 * pass report failure.
	 */
	private static final int RETRY_TIME = 3;
	/**
	 * Pause in milliseconds before retrying after status 0 or -1.
	 */
	private static final long RETRY_SLEEP_TIME = 3000;
	/**
	 * Used as both the connect timeout and the socket read timeout, in milliseconds.
	 */
	private static final int TIMEOUT = 30000;
	/**
	 * Maps each URL to its expected total length. A positive entry makes download resume instead
	 * of starting over; the entry is removed after a verified finish or when the server rejects
	 * the range.
	 */
	private Bundle resumeState;
	DownloadHandler handler = null;
	long downloadedBytes = 0L, totalBytes = 0L;
	/**
	 * Checked at the top of each pass and inside both copy loops, where it aborts the copy with a
	 * DownloadException so download returns -2.
	 */
	public boolean cancelled = false;

	public FileDownloader(Context context, DownloadInfo downloadInfo, Bundle resumeState, DownloadListener listener, int complete) {
		Logger.info();
		cancelled = false;
		this.resumeState = resumeState;
		handler = new DownloadHandler(this, context.getMainLooper(), listener);
		// The handler runs on the main looper; this first message is queued two seconds out and is
		// dropped by removeCallbacksAndMessages on the exit paths below.
		handler.sendEmptyMessageDelayed(0, 2000);
		int nTry = 0;
		// The loop runs only while decoded is true, which the static initializer sets after
		// filling strings; otherwise the code after the loop reports code 1.
		while (decoded) {
			if (this.cancelled) {
				Logger.debug();
				this.handler.removeCallbacksAndMessages(null);
				listener.onComplete(1);
				return;
			}
			if (downloadInfo.retryCount == 0) {
				Logger.error();
				if (listener != null) {
					this.cancelled = true;
					DownloadService.pendingTasks.remove(downloadInfo);
					this.handler.removeCallbacksAndMessages(null);
					listener.onComplete(2);
				}
				return;
			} else if (nTry >= RETRY_TIME) {
				Logger.error();
				if (listener != null) {
					this.cancelled = true;
					DownloadService.pendingTasks.remove(downloadInfo);
					this.handler.removeCallbacksAndMessages(null);
					listener.onComplete(2);
				}
				return;
			}

			int status = download(context, listener, downloadInfo);

			// Decremented after every attempt, including one that has just set the budget.
			downloadInfo.retryCount--;

			// -1 (an IOException) and 0 (no response, no content, a rejected range or a length
			// mismatch) both pause and retry, spending budget each time.
			if (status == -1) {
				new StringBuilder(strings[0]).append(downloadInfo.retryCount).toString();
				Logger.warn();
				try {
					Thread.sleep(RETRY_SLEEP_TIME);
				} catch (InterruptedException e) {
				}
				continue;
			} else if (status == 0) {
				new StringBuilder(strings[2]).append(downloadInfo.retryCount).toString();
				Logger.warn();
				try {
					Thread.sleep(RETRY_SLEEP_TIME);
				} catch (InterruptedException e) {
				}
				continue;
			}

			// download has already called onDownloadFinished, so success ends without onComplete.
			if (status == 1) {
				Logger.warn();
				this.handler.removeCallbacksAndMessages(null);
				this.cancelled = true;
				return;
			} else if (status == 2) {
				new StringBuilder(strings[1]).append(downloadInfo.retryCount).toString();
				Logger.warn();
				nTry++;
				continue;
			} else if (status == -3) {
				this.cancelled = true;
				DownloadService.pendingTasks.remove(downloadInfo);
				this.handler.removeCallbacksAndMessages(null);
				listener.onComplete(3);
			} else {
				Logger.warn();
				this.cancelled = true;
				DownloadService.pendingTasks.remove(downloadInfo);
				this.handler.removeCallbacksAndMessages(null);
				listener.onComplete(2);
			}

			return;
		}
		Logger.debug();
		this.handler.removeCallbacksAndMessages(null);
		this.cancelled = true;
		listener.onComplete(1);
	}

	// Ten attempts per started 10 MB, bounded to 10..50, plus ten percent.
	private static int calcRetryCount(long sizeInBytes) {
		// Division rounds down. 25 MB gives 2, times 10 is 20, times 1.1 is 22; anything under 10
		// MB gives 11; 60 MB or more gives 55.
		final long TEN_MB = 1024 * 1024 * 10;
		long count = sizeInBytes / TEN_MB;
		if (count < 1) {
			count = 10;
		} else if (count > 5) {
			count = 50;
		} else {
			count *= 10;
		}
		return (int) (count * 1.1);
	}

	/**
	 * Downloads the file, or resumes a partial download when its size is known.
	 * Returns 1 on success, 2 when a corrupted file was deleted, 0 or -1 when the
	 * attempt should be repeated after a pause, -3 when the URL was not found and
	 * -2 on any other failure.
	 */
	private int download(Context context, DownloadListener listener, DownloadInfo info) {
		int status;

		InputStream content = null;
		BufferedInputStream reader = null;
		FileOutputStream writer = null;
		BufferedOutputStream bufferWriter = null;
		HttpEntity entity = null;
		DefaultHttpClient client = null;

		try {
			String url = info.getUrl(), md5 = info.getMd5(), path = "", name = "";

			// If none of the three location kinds applies, path and name stay empty and the check
			// below returns -2.
			if (info.isInternal()) {
				path = StorageUtil.getStorageDir(context);
				name = info.fileName + strings[10];
			} else if (info.isExternal()) {
				path = StorageUtil.getCacheDir(context);
				name = info.fileName;
			} else if (info.isCustomDir()) {
				path = StorageUtil.getStorageDir(context, info.fileName);
				name = info.fileName + FileNameUtil.getFileName(info.getUrl());
			}

			if (TextUtils.isEmpty(url) || TextUtils.isEmpty(path) || TextUtils.isEmpty(name)) {
				new StringBuilder(strings[11]).append(url).append(strings[13]).append(path).append(strings[3])
						.append(name).toString();
				Logger.trace();
				return -2;
			}
			// Rejects a name that resolves outside path, such as one climbing out with "..".
			if (!isInsideDir(path, name)) {
				Logger.trace();
				return -2;
			}
			new StringBuilder(strings[15]).append(url).append(strings[6]).append(path).append(strings[9]).append(name)
					.toString();
			Logger.debug();

			File dir = new File(path);
			if (!dir.isDirectory()) {
				dir.mkdirs();
			}

			// -1 when the URL has no saved size; any value of 0 or below takes the fresh path, a
			// positive value takes the resume branch.
			long fileSize = resumeState.getLong(url, -1);
			long count = 0;
			if (fileSize <= 0) {
				File file = new File(path, name);
				// No usable partial file: request the whole body with no range header.
				if (!file.exists() || file.length() <= 0) {
					Logger.info();
					HttpGet request = createRequest(url, -1);
					client = createHttpClient();

					try {
						HttpResponse response = client.execute(request);
						if (response == null) {
							Logger.error();
							return 0;
						}
						int statusCode = response.getStatusLine().getStatusCode();

						if (statusCode == HttpStatus.SC_OK) {
							entity = response.getEntity();
						} else if (statusCode == HttpStatus.SC_NOT_FOUND) {
							new StringBuilder(strings[8]).append(url).toString();
							Logger.warn();
							return -3;
						} else {
							new StringBuilder(strings[4]).append(statusCode).toString();
							Logger.error();
							return -2;
						}

						// Only a streaming entity is copied. The length is saved before copying,
						// so an interrupted copy that returns -1 resumes with a range on the next
						// pass.
						if (entity.isStreaming()) {
							long fileLength = parseFileLength(response);
							resumeState.putLong(url, fileLength);
							info.retryCount = calcRetryCount(fileLength);
							content = entity.getContent();

							if (content != null) {
								reader = new BufferedInputStream(content);
								// Recreating the file guarantees the copy starts from an empty
								// file.
								file.delete();
								file.createNewFile();
								writer = new FileOutputStream(file);
								bufferWriter = new BufferedOutputStream(writer);

								int byteLength = 0;
								byte[] buffer = new byte[1024];

								while ((byteLength = reader.read(buffer)) != -1) {
									if (cancelled) {
										Logger.error();
										throw new DownloadException(strings[12]);
									}
									bufferWriter.write(buffer, 0, byteLength);
									count += byteLength;
									downloadedBytes = count;
									totalBytes = fileLength;
								}

								bufferWriter.flush();

								// Success needs an exact length match and a passing md5 check.
								// Clearing the saved size lets a later download of the same URL
								// start fresh.
								if (file != null && file.length() == fileLength && FileVerifier.verify(md5, file)) {
									resumeState.remove(url);

									if (listener != null) {
										listener.onDownloadFinished(file.getAbsolutePath(), false);
									}

									return 1;
								}
								Logger.error();
								if (!file.delete()) {
									Logger.trace();
									return -2;
								}
								return 2;
							}
							Logger.error();
							return 0;
						}
						Logger.trace();
						return -2;
					} catch (NumberFormatException e) {
						Logger.protocolError();
						return -2;
					} catch (ClientProtocolException e) {
						Logger.protocolError();
						return -2;
					} catch (IllegalStateException e) {
						Logger.protocolError();
						return -2;
					} catch (FileNotFoundException e) {
						Logger.protocolError();
						return -2;
					} catch (IOException e) {
						Logger.ioError();
						return -1;
					} catch (DownloadException e) {
						Logger.downloadError();
						return -2;
					}
				}

				// Reached with a non-empty file and no saved size. The response status is not
				// checked; only its length header is compared, and a match is reported with the
				// flag true.
				if (file.length() > 0) {
					// A complete file may already be on disk: compare it with the server's size.
					HttpGet request = createRequest(url, -1);
					client = createHttpClient();

					try {
						long fileLength = parseFileLength(client.execute(request));
						if (file.length() == fileLength && FileVerifier.verify(md5, file)) {
							Logger.warn();
							if (listener != null) {
								listener.onDownloadFinished(file.getAbsolutePath(), true);
							}
							status = 1;
						} else {
							new StringBuilder(strings[5]).append(file.length()).append(strings[7]).append(fileLength)
									.toString();
							Logger.debug();
							if (!file.delete()) {
								Logger.trace();
								status = -2;
							} else {
								status = 2;
							}
						}
					} catch (NumberFormatException e) {
						Logger.protocolError();
						status = -2;
					} catch (ClientProtocolException e) {
						Logger.protocolError();
						status = -2;
					} catch (IOException e) {
						Logger.ioError();
						status = -1;
					} catch (DownloadException e) {
						Logger.downloadError();
						status = -2;
					}
				} else {
					Logger.trace();
					status = -2;
				}
			} else {
				Logger.debug();

				// The existing file's length becomes the range offset, and count starts there so
				// progress includes bytes already on disk. A missing file is created so the range
				// starts at 0.
				File file = new File(path, name);
				long downloadedSize;
				if (file.exists()) {
					Logger.info();
					downloadedSize = file.length();
					count = downloadedSize;
				} else {
					Logger.info();
					downloadedSize = 0;
					try {
						file.createNewFile();
					} catch (IOException ioe) {
						Logger.protocolError();
						return -2;
					}
				}

				new StringBuilder(strings[14]).append(downloadedSize).toString();
				Logger.debug();

				// A budget of -1 is replaced by one derived from the saved total size.
				if (info.retryCount == -1) {
					Logger.warn();
					info.retryCount = calcRetryCount(fileSize);
				}

				HttpGet request = createRequest(url, downloadedSize);
				client = createHttpClient();

				try {
					HttpResponse response = client.execute(request);
					if (response == null) {
						Logger.error();
						return 0;
					}
					int statusCode = response.getStatusLine().getStatusCode();

					// 200 and 206 are accepted. On 416 the saved size and file are dropped and 0
					// is returned, so the next pass starts from scratch.
					if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_PARTIAL_CONTENT) {
						if (statusCode == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE) {
							Logger.trace();
							resumeState.remove(url);
							if (!file.delete()) {
								Logger.trace();
							}
							return 0;
						}
						if (statusCode == HttpStatus.SC_NOT_FOUND) {
							new StringBuilder(strings[8]).append(url).toString();
							Logger.warn();
							return -3;
						}
						new StringBuilder(strings[4]).append(statusCode).toString();
						Logger.error();
						return -2;
					}

					entity = response.getEntity();

					if (entity.isStreaming()) {
						// The remaining length plus the bytes on disk must equal the saved total:
						// saved 1,000,000 with 400,000 on disk needs a reported 600,000. A
						// full-length 200 reply to a non-zero offset fails this check and resets
						// the download.
						if (parseFileLength(response) + count == fileSize) {
							content = entity.getContent();

							if (content != null) {
								reader = new BufferedInputStream(content);
								// Append mode puts the new bytes after the ones already on disk.
								writer = new FileOutputStream(file, true);
								bufferWriter = new BufferedOutputStream(writer);

								int byteLength = 0;
								byte[] buffer = new byte[1024];

								while ((byteLength = reader.read(buffer)) != -1) {
									if (cancelled) {
										Logger.error();
										throw new DownloadException(strings[12]);
									}
									bufferWriter.write(buffer, 0, byteLength);
									count += byteLength;
									downloadedBytes = count;
									totalBytes = fileSize;
								}

								bufferWriter.flush();

								Logger.warn();
								if (file != null && file.length() == fileSize && FileVerifier.verify(md5, file)) {
									resumeState.remove(url);

									if (listener != null) {
										listener.onDownloadFinished(file.getAbsolutePath(), false);
									}

									return 1;
								}
								Logger.error();
								if (!file.delete()) {
									Logger.trace();
									return -2;
								}
								return 2;
							}
							Logger.error();
							return 0;
						}
						Logger.trace();
						resumeState.remove(url);
						if (!file.delete()) {
							Logger.trace();
						}
						return 0;
					}
					Logger.trace();
					return -2;
				} catch (NumberFormatException e) {
					Logger.protocolError();
					return -2;
				} catch (ClientProtocolException e) {
					Logger.protocolError();
					return -2;
				} catch (IllegalStateException e) {
					Logger.protocolError();
					return -2;
				} catch (FileNotFoundException e) {
					Logger.protocolError();
					return -2;
				} catch (IOException e) {
					Logger.ioError();
					return -1;
				} catch (DownloadException e) {
					Logger.downloadError();
					return -2;
				}
			}
		} finally {
			// Runs on every return, including the early returns inside the try blocks.
			closeQuietly(content, reader, writer, bufferWriter, entity);
			// whatever the status, the client's connection is released
			if (client != null) {
				client.getConnectionManager().shutdown();
			}
		}

		return status;
	}

	/**
	 * Canonical paths resolve "..". The target must sit strictly below base with a separator, so
	 * base itself and a sibling such as base plus "2" are rejected; an IOException gives false.
	 */
	private static boolean isInsideDir(String dir, String name) {
		try {
			File base = new File(dir).getCanonicalFile();
			File target = new File(base, name).getCanonicalFile();
			return target.getPath().startsWith(base.getPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * A missing header or a value of 0 or below throws DownloadException; a non-numeric value
	 * throws NumberFormatException, which callers map to -2.
	 */
	private static long parseFileLength(HttpResponse response) throws DownloadException {
		Header header = response.getFirstHeader(strings[22]);
		long length = header == null ? -1 : Long.parseLong(header.getValue());
		if (length <= 0) {
			throw new DownloadException(strings[23]);
		}
		return length;
	}

	/**
	 * Adds two fixed headers. A negative pos means no range header; 0 still adds one, as when
	 * resuming into an empty file.
	 */
	private static HttpGet createRequest(String url, long pos) {
		HttpGet request = new HttpGet(url);
		request.addHeader(strings[16], strings[21]);
		request.addHeader(strings[18], strings[19]);
		if (pos >= 0)
			request.addHeader(strings[17], strings[20] + pos + "");
		return request;
	}

	/**
	 * Each request gets a new client, which download shuts down in its finally block.
	 */
	private static DefaultHttpClient createHttpClient() {
		BasicHttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, strings[24]);
		HttpConnectionParams.setTcpNoDelay(params, true);
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT);
		return new DefaultHttpClient(params);
	}

	/**
	 * Closes the buffered writer first so its buffered bytes are flushed before the file stream
	 * closes; close errors are ignored, and consumeContent releases the entity.
	 */
	private static void closeQuietly(InputStream is, BufferedInputStream reader, FileOutputStream writer,
			BufferedOutputStream bufferWriter, HttpEntity entity) {
		if (bufferWriter != null) {
			try {
				bufferWriter.close();
			} catch (IOException e) {
			}
		}
		if (writer != null) {
			try {
				writer.close();
			} catch (IOException e) {
			}
		}
		if (reader != null) {
			try {
				reader.close();
			} catch (IOException e) {
			}
		}
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
		if (entity != null) {
			try {
				entity.consumeContent();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * True only for 2 and 3, the constructor's failure and not-found codes; 1 and every other
	 * value give false.
	 */
	public static boolean isFinalResult(int status) {
		return 2 == status || 3 == status;
	}

	/**
	 * Set true only at the end of the static initializer, and the constructor's loop runs only
	 * while it is true.
	 */
	public static boolean decoded;
	/**
	 * Indexed texts used for headers, log messages, file suffixes and exception messages.
	 */
	private static final String[] strings;

	static {
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "" };
		String[] result = new String[encoded.length];
		// Each character is XORed with one of five fixed keys, chosen by its index modulo 5; the
		// results are interned.
		for (int i = 0; i < encoded.length; i++) {
			char[] chars = encoded[i].toCharArray();
			for (int j = 0; j < chars.length; j++) {
				int key;
				switch (j % 5) {
				case 0:
					key = 71;
					break;
				case 1:
					key = 73;
					break;
				case 2:
					key = 17;
					break;
				case 3:
					key = 2;
					break;
				default:
					key = 99;
					break;
				}
				chars[j] = (char) (key ^ chars[j]);
			}
			result[i] = new String(chars).intern();
		}
		strings = result;
		decoded = true;
	}
}
