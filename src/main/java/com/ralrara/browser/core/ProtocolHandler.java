/*
 * Runs background web-service calls and reports the parsed XML results to a ProtocolClient. One
 * constructor starts a TBSCall. It posts the given args and walks each aug_response element,
 * either parsing its inline XML text or starting a PollingTask that queries the polling URL by
 * guid. The other constructor starts a single EntitiesTask for a page URL. Every live task sits in
 * a shared queue that it joins through addTask and leaves through onTaskFinished; when the queue
 * empties on the TBS path, and cancel() was not called, onProtocolFinished fires.
 */
package com.ralrara.browser.core;

import com.ralrara.browser.utils.AsyncTask;
import com.ralrara.browser.utils.DO;
import com.ralrara.browser.utils.MLog;
import com.ralrara.browser.utils.WebServiceCall;
import com.ralrara.browser.utils.XMLParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

//Performs the TBS call and initiates polling tasks with the aug server
//to get data for various categories (missing videos, explore terms, site messages,
//related domains, related videos, trial status), or fetches entities for a page.
public class ProtocolHandler {
	/**
	 * Receives every outcome of the tasks; each call is made from inside a task's doInBackground.
	 */
	interface ProtocolClient {
		/**
		 * missingVideo is true only when the failing category is missing-videos; a failure of the
		 * TBS request itself passes false.
		 */
		void onAugError(boolean missingVideo, String error);

		void onMissingVideoResult(ArrayList<DO> videoItems);

		void onProtocolFinished();

		void onRelatedVideoResult(ArrayList<DO> videoItems);

		void onSearchTermResult(ArrayList<DO> videoItems);

		/**
		 * From a TBS call, both lists are gathered across all inline results and sent together;
		 * from polling, one of the two lists is always empty.
		 */
		void onSiteMessageResult(ArrayList<DO> siteMessagItems, ArrayList<DO> relateddomainsItems);

		void onTBSStarts();

		void onEntitiesResult(ArrayList<DO> entitiesResult);

		void onEntitiesError(String error);

		void onTrialStatusResult(ArrayList<DO> videoItems);
	}

	static final String TAG = "PHandler";

	/**
	 * Tasks still running. Every access is inside a synchronized method, because tasks add and
	 * remove themselves from their own threads.
	 */
	private ArrayList<WebServiceTask> mTaskQueue;
	private boolean mCancelled = false;

	private ProtocolClient mClient;
	/**
	 * False on the entities path, so finishing an EntitiesTask never triggers onProtocolFinished.
	 */
	private boolean shouldCallOnProtocolFinished = true;

	public ProtocolHandler(ProtocolClient client, String data, List<BasicNameValuePair> args, String wsURL, String augWSURL,
	        String entitiesURL, int maxAttemptsforPolling, int timeout) {
		MLog.enable(TAG);
		this.mClient = client;

		mTaskQueue = new ArrayList<ProtocolHandler.WebServiceTask>();
		addTask(new TBSCall(wsURL, augWSURL, args, maxAttemptsforPolling, timeout));
	}

	public ProtocolHandler(ProtocolClient client, String pageUrl, String entityWSURL, int timeout) {
		MLog.enable(TAG);
		this.mClient = client;

		shouldCallOnProtocolFinished = false;
		mTaskQueue = new ArrayList<ProtocolHandler.WebServiceTask>();
		if (!mCancelled) {
			addTask(new EntitiesTask(entityWSURL, pageUrl, timeout));
		}
	}

	public synchronized void cancel() {
		mCancelled = true;
		for (WebServiceTask task : mTaskQueue) {
			task.cancel();
		}
	}

	public synchronized boolean isCancelled() {
		return mCancelled;
	}

	/**
	 * Called by each task once its execute returns. A TBSCall queues its polling tasks before it
	 * removes itself, so the queue reaches zero only after the TBS call and all polls end. For
	 * example, two guids give sizes 1, 2, 3, then 2, 1, 0 as the tasks finish.
	 */
	private synchronized void onTaskFinished(WebServiceTask t) {
		mTaskQueue.remove(t);
		if (mTaskQueue.size() == 0 && !isCancelled() && shouldCallOnProtocolFinished) {
			mClient.onProtocolFinished();
		}
	}

	/**
	 * The cast selects the inherited varargs execute(Void...), which starts the task, rather than
	 * the no-argument execute() that does the work in place.
	 */
	private synchronized void addTask(WebServiceTask task) {
		mTaskQueue.add(task);
		task.execute((Void) null);
	}

	/**
	 * Close failures are logged, not thrown, so a finally block calling this cannot replace an
	 * exception raised while parsing.
	 */
	private static void closeQuietly(InputStream in) {
		try {
			if (in != null)
				in.close();
		} catch (Exception e) {
			MLog.e(TAG, "Failed to close stream", e);
		}
	}

	/**
	 * Posts c=get_entities with the page URL and v=1, then flattens the children of every data
	 * element into one list for onEntitiesResult.
	 */
	class EntitiesTask extends WebServiceTask {
		private final String TAG = EntitiesTask.class.getName();
		private String pageUrl;

		public EntitiesTask(String wsURL, String pageUrl, int timeout) {
			super(wsURL, timeout);
			this.pageUrl = pageUrl;
			MLog.enable(TAG);
		}

		@Override
		protected void execute() {
			try {
				MLog.i(TAG, "Executing Entities WS: " + wsURL);

				List<BasicNameValuePair> args = new ArrayList<BasicNameValuePair>();
				args.add(new BasicNameValuePair("c", "get_entities"));
				args.add(new BasicNameValuePair("url", pageUrl));
				args.add(new BasicNameValuePair("v", "1"));

				if (!isCancelled) {
					InputStream in = WebServiceCall.post(wsURL, args, timeout);
					try {
					if (!isCancelled) {
						XMLParser parser = new XMLParser(in);
						DO answer = parser.parse();
						MLog.i(TAG, "XML Response", answer);

						if (!isCancelled) {
							ArrayList<DO> list = answer.getElementsByName(ELEM_DATA);
							if (list != null) {
								ArrayList<DO> dataToAdd = new ArrayList<DO>();
								for (DO datanode : list) {
									ArrayList<DO> entries = datanode.getElements();
									if (entries != null) {
										// A data element whose only child is a status element
										// means a server error. Its error attribute goes to
										// onEntitiesError, and entries already collected are
										// dropped.
										if (entries.size() == 1) {
											DO entry = entries.get(0);
											if (entry.getName().equals(ELEM_STATUS)) {
												if (!isCancelled) {
													mClient.onEntitiesError(entry.get(ATTR_ERROR));
												}
												return;
											}
										}
										for (DO entry : entries) {
											dataToAdd.add(entry);
										}
									}
								}
								if (!isCancelled) {
									mClient.onEntitiesResult(dataToAdd);
								}

							} else {

								// A response with no data element is reported as an error rather
								// than as an empty result.
								if (!isCancelled) {
									mClient.onEntitiesError("No data from server");
								}
							}
						}
					}
					} finally {
						closeQuietly(in);
					}
				}
			}

			catch (Exception e) {
				// After cancel, exceptions are swallowed with no log and no callback.
				if (!isCancelled) {
					MLog.e(TAG, "Exception in entities task for url = " + wsURL, e);
					mClient.onEntitiesError(e.getMessage());
				}
			}

		}
	}

	/**
	 * Posts the TBS args once, handles inline aug results at once, and hands results identified by
	 * guid to PollingTasks.
	 */
	class TBSCall extends WebServiceTask {
		private final String TAG = TBSCall.class.getName();
		private List<BasicNameValuePair> args;
		private String pollingWSURL;
		private int maxAttemptsForPolling;

		private ArrayList<DO> siteMessages;
		private ArrayList<DO> relatedDomainsMessage;

		public TBSCall(String wsURL, String pollingWSURL, List<BasicNameValuePair> args, int maxAttemptsForPolling, int timeout) {
			super(wsURL, timeout);
			this.args = args;
			this.pollingWSURL = pollingWSURL;
			this.maxAttemptsForPolling = maxAttemptsForPolling;
			MLog.enable(TAG);
			siteMessages = new ArrayList<DO>();
			relatedDomainsMessage = new ArrayList<DO>();
		}

		@Override
		protected void execute() {
			try {
				// onTBSStarts fires before the cancel check, so the client sees it even for a call
				// cancelled before it ran.
				mClient.onTBSStarts();
				MLog.i(TAG, "Executing TBSCall: " + wsURL);
				if (!isCancelled) {
					InputStream in = WebServiceCall.post(wsURL, args, timeout);
					try {
					XMLParser parser = new XMLParser(in);
					DO answer = parser.parse();
					MLog.i(TAG, "Result:" + answer);

					if (!isCancelled) {
						ArrayList<DO> dataElements = answer.getElementsByName(ELEM_DATA);
						// A response without data elements produces no result callbacks; the task
						// just finishes.
						if (dataElements == null) {
							dataElements = new ArrayList<DO>();
						}
						ArrayList<DO> augs = new ArrayList<DO>();

						for (DO dataElem : dataElements) {
							ArrayList<DO> augelems = dataElem.getElementsByName(ELEM_AUG);
							if (augelems != null) {
								augs.addAll(augelems);
							}
						}

						for (DO augresult : augs) {
							if (!isCancelled) {
								String guid = augresult.get(ATTR_GUID);
								String category = augresult.get(ATTR_ID);
								boolean isMissingVideo = category.equals(CATEGORY_MISSING_VIDEO);
								// No guid means the result is inline: the aug_response text holds
								// a nested XML document.
								if (guid == null) {
									String cdata = augresult.getText(); // should be in text child
									// Empty inline text sends an empty list to
									// onMissingVideoResult for missing-videos and to
									// onSearchTermResult for every other category.
									if (cdata == null) {
										ArrayList<DO> dataToAdd = new ArrayList<DO>();
										if (isMissingVideo) {
											mClient.onMissingVideoResult(dataToAdd);
										}
										else {
											mClient.onSearchTermResult(dataToAdd);
										}
									} else {
										XMLParser cparser = new XMLParser(cdata);
										DO croot = cparser.parse();
										if (croot != null) {
											parseAugmentationResults(croot, category);
										}
									}
								} else {
									// A guid means the result must be fetched later; the
									// PollingTask runs on its own and this loop does not wait for
									// it.
									startPolling(guid, category);
								}
							} else {
								// Returning here also skips delivery of any site messages already
								// buffered.
								return;
							}

						}

						// Buffered site messages and related domains from all inline results go
						// out in one call, after every aug_response has been handled.
						if (siteMessages.size() > 0 || relatedDomainsMessage.size() > 0) {
							mClient.onSiteMessageResult(siteMessages, relatedDomainsMessage);
						}

					}
					} finally {
						closeQuietly(in);
					}
				}

			}
			catch (Exception e) {
				if (!isCancelled) {
					// A failure of the whole request is not tied to one category, so missingVideo
					// is false.
					MLog.e(TAG, "Exception in getting aug data from " + wsURL, e);
					mClient.onAugError(false, e.getMessage());
				}
			}

		}

		/**
		 * Splits a nested result document the same way as the entities response, then routes it by
		 * category, ignoring case. Site messages and related domains are only buffered for the
		 * caller's single callback; an unknown category is dropped.
		 */
		private void parseAugmentationResults(DO document, String category) {

			boolean isMissingVideo = category.equals(CATEGORY_MISSING_VIDEO);
			ArrayList<DO> list = document.getElementsByName(ELEM_DATA);
			if (list != null) {
				ArrayList<DO> dataToAdd = new ArrayList<DO>();
				for (DO datanode : list) {
					ArrayList<DO> entries = datanode.getElements();
					if (datanode._attrs != null) {
						MLog.i(TAG, "Catalog Server: ", datanode._attrs);
					}
					if (entries != null) {
						if (entries.size() == 1) {
							DO entry = entries.get(0);
							if (entry.getName().equals(ELEM_STATUS)) {
								if (!isCancelled) {
									mClient.onAugError(isMissingVideo, entry.get(ATTR_ERROR));
								}
								return;
							}
						}
						for (DO entry : entries) {
							dataToAdd.add(entry);
						}
					}
				}

				if (!isCancelled) {
					if (category.equalsIgnoreCase(CATEGORY_MISSING_VIDEO)) {
						mClient.onMissingVideoResult(dataToAdd);
					}
					else if (category.equalsIgnoreCase(CATEGORY_SEARCH_TERM)) {
						mClient.onSearchTermResult(dataToAdd);
					}
					else if (category.equalsIgnoreCase(CATEGORY_SITE_MESSAGE)) {
						siteMessages.addAll(dataToAdd);
					}
					else if (category.equalsIgnoreCase(CATEGORY_RELATED_DOMAINS)) {
						relatedDomainsMessage.addAll(dataToAdd);
					}
					else if (category.equalsIgnoreCase(CATEGORY_RELATED_VIDEO)) {
						mClient.onRelatedVideoResult(dataToAdd);
					}
					else if (category.equalsIgnoreCase(CATEGORY_TRIAL_STATUS)) {
						mClient.onTrialStatusResult(dataToAdd);
					}
				}
			}
		}

		/**
		 * The polling task reuses this call's timeout and joins the shared queue right away.
		 */
		private void startPolling(String guid, String category) {
			PollingTask pollingTask = new PollingTask(pollingWSURL, guid, maxAttemptsForPolling, timeout, category);
			addTask(pollingTask);
		}

	}

	abstract class WebServiceTask extends AsyncTask<Void, Void, Void> {

		final String CATEGORY_MISSING_VIDEO = "missing-videos";
		final String CATEGORY_SEARCH_TERM = "explore-terms";
		final String CATEGORY_SITE_MESSAGE = "site-message";
		final String CATEGORY_RELATED_VIDEO = "related-videos";
		final String CATEGORY_RELATED_DOMAINS = "related-domains";
		final String CATEGORY_TRIAL_STATUS = "trial-status";

		/**
		 * The category of an aug_response is read from its id attribute; ATTR_AUGID names the same
		 * attribute.
		 */
		final String ATTR_ID = "id";
		final String ATTR_GUID = "guid";
		final String ELEM_DATA = "data";
		final String ELEM_STATUS = "status";
		final String ELEM_VIDEO = "video";
		final String ELEM_AUG = "aug_response";
		final String ATTR_AUGID = "id";
		final String ATTR_ERROR = "error";

		/**
		 * volatile, so a flag set by cancel() from another thread is seen by a running execute
		 * without locking.
		 */
		protected volatile boolean isCancelled;
		protected String wsURL;
		protected int timeout;

		public WebServiceTask(String wsURL, int timeout) {
			this.wsURL = wsURL;
			this.timeout = timeout;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// onTaskFinished runs even after execute returns early on cancel; each execute here
			// catches Exception, so the queue bookkeeping still happens.
			execute();
			onTaskFinished(this);
			return null;
		}

		// Executed on doInBackground
		protected abstract void execute();

		public void cancel() {
			MLog.i(TAG, "cancel protocol handler");
			// Set before the interrupt, so an exception it causes is not reported as an error.
			isCancelled = true;
			cancel(true);
		}

	}

	/**
	 * Asks the polling URL for data_id=guid until a result arrives or maxAttempts runs out,
	 * sleeping between tries.
	 */
	class PollingTask extends WebServiceTask {
		private final String TAG = PollingTask.class.getName();
		/**
		 * Pause between attempts, in milliseconds (10 s).
		 */
		private final long INTER_RETRY_SLEEP_TIME = 10000;
		private String guid;
		private int maxAttempts;
		private boolean isMissingVideo;
		private String category;

		public PollingTask(String wsURL, String guid, int maxAttempts, int timeout, String category) {
			super(wsURL, timeout);
			this.guid = guid;
			this.maxAttempts = maxAttempts;
			this.category = category;
			this.isMissingVideo = category.equals(CATEGORY_MISSING_VIDEO);
			MLog.enable(TAG);
		}

		@Override
		protected void execute() {
			MLog.i(TAG, "Executing Polling WS: " + wsURL);
			List<BasicNameValuePair> args = new ArrayList<BasicNameValuePair>();
			args.add(new BasicNameValuePair("c", "getData"));
			args.add(new BasicNameValuePair("data_id", guid));

			try {
				pollLoop:
				for (int i = 0; i < maxAttempts && !isCancelled; i++) {
					if (isCancelled) {
						return;
					}
					MLog.i(TAG, "Polling after ", i, " attempts");
					InputStream is = WebServiceCall.post(wsURL, args, timeout);
					DO result;
					try {
						if (isCancelled) {
							return;
						}

						XMLParser resparser = new XMLParser(is);
						result = resparser.parse();
					} finally {
						closeQuietly(is);
					}
					MLog.i(TAG, "Result:" + result);
					ArrayList<DO> list = result.getElementsByName("data");
					if (list != null) {
						ArrayList<DO> dataToAdd = new ArrayList<DO>();
						for (DO datanode : list) {
							ArrayList<DO> entries = datanode.getElements();
							if (entries != null) {
								// A lone status element means the result is not ready yet. The
								// task sleeps and moves to the next attempt, ignoring any other
								// data elements in the response.
								if (entries.size() == 1) {
									DO entry = entries.get(0);
									if (entry.getName().equals(ELEM_STATUS)) {
										MLog.i(TAG, "Error in polling: ", entry.get(ATTR_ERROR));
										if (!isCancelled) {
											Thread.sleep(INTER_RETRY_SLEEP_TIME);
										}
										else {
											return;
										}
										continue pollLoop;
									}
								}
								for (DO entry : entries) {
									dataToAdd.add(entry);
								}
							}

						}

						// Each category goes to its own callback, as for an inline result.
						if (!isCancelled) {
							if (category.equalsIgnoreCase(CATEGORY_MISSING_VIDEO)) {
								mClient.onMissingVideoResult(dataToAdd);
							}
							else if (category.equalsIgnoreCase(CATEGORY_SEARCH_TERM)) {
								mClient.onSearchTermResult(dataToAdd);
							}
							else if (category.equalsIgnoreCase(CATEGORY_SITE_MESSAGE)) {
								mClient.onSiteMessageResult(dataToAdd, new ArrayList<DO>());
							}
							else if (category.equalsIgnoreCase(CATEGORY_RELATED_DOMAINS)) {
								mClient.onSiteMessageResult(new ArrayList<DO>(), dataToAdd);
							}
							else if (category.equalsIgnoreCase(CATEGORY_RELATED_VIDEO)) {
								mClient.onRelatedVideoResult(dataToAdd);
							}
							else if (category.equalsIgnoreCase(CATEGORY_TRIAL_STATUS)) {
								mClient.onTrialStatusResult(dataToAdd);
							}
						}
						return;
					}

					// Without data elements the task also waits and retries. The last attempt
					// sleeps too, so maxAttempts 3 with no result gives 3 posts and about 30 s of
					// sleep before the error.
					Thread.sleep(INTER_RETRY_SLEEP_TIME);

				}// End of for loop
				// Reached only when every attempt failed to return data.
				if (!isCancelled) {
					mClient.onAugError(isMissingVideo, "No result found");
				}
			}
			catch (Exception e) {
				if (!isCancelled) {
					MLog.e(TAG, "Exception in polling task for guid = " + guid + " & url = " + wsURL, e);
					mClient.onAugError(isMissingVideo, e.getMessage());
				}
			}
		}// End of execute()
	}
}
