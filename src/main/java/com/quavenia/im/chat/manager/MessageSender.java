/*
 * Queues outgoing chat messages on a pool of five threads and drives each one to a server response
 * or to a failed status. The send, sendByChat and sendToRoom entry points wrap a message in a
 * SendTask, register it by message id in tasksByMessageId and submit it. Later, onResponse and
 * cancel look the task up by that id to end its wait. A SendTask first blocks until the session's
 * connection lock opens, resolves or joins the multi-user chat when needed, then either sends at
 * once with timed resends or uploads attached media and sends from the upload callback. Failures
 * set the message status to FAILED, store it through the message DAO and notify JXChatManager.
 */
package com.quavenia.im.chat.manager;

import android.os.ConditionVariable;
import android.text.TextUtils;

import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.file.TransferCallback;
import com.quavenia.im.chat.common.file.FileException;
import com.quavenia.im.chat.common.file.FileStorage;
import com.quavenia.im.chat.common.file.TransferTask;
import com.quavenia.im.chat.common.message.FileMessage;
import com.quavenia.im.chat.common.message.ImageMessage;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.JXMessageAttribute;
import com.quavenia.im.chat.common.message.RichTextMessage;
import com.quavenia.im.chat.common.message.VideoMessage;
import com.quavenia.im.util.ImageCompressor;
import com.quavenia.im.util.log.JXLog;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * 发送消息队列管理
 */
public final class MessageSender {
	
    /**
     * Stays null until the first getInstance call creates it.
     */
    public static MessageSender instance;
    
    /**
     * Maps a message id to its most recent SendTask; addTask writes it and cancel reads and clears
     * it. A second task with the same id replaces the first here, so cancel then reaches only the
     * newer task.
     */
    Hashtable<String, SendTask> tasksByMessageId;
    private BlockingQueue<SendTask> taskQueue;
    /**
     * Count of unanswered 30-second waits per message id, shared by all tasks. sendWithRetry
     * raises it after each timeout and removes it once the limit is passed; cancel also removes
     * it.
     */
    Hashtable<String, Integer> resendCounts;
	
    /**
     * Five core threads with an unbounded queue, so a sixth task waits in the queue instead of
     * being rejected. A text task holds its thread for its whole resend cycle.
     */
    private ExecutorService executor = new ThreadPoolExecutor(5, 5, 0L, TimeUnit.MILLISECONDS,
        new LinkedBlockingQueue()) {
        // submit wraps each task in a FutureTask, which catches anything run throws, so t arrives
        // as null. Calling get on the finished future rethrows it as an ExecutionException, and
        // its cause is logged here; without this, exceptions from SendTask.run would go
        // unreported.
        @Override
        protected final void afterExecute(Runnable runnable, Throwable t) {
            super.afterExecute(runnable, t);
            
            if ((t == null) && ((runnable instanceof Future))) {
                try {
                    Future f = (Future) runnable;
                    // Only a finished future is queried, so get never blocks the worker thread.
                    if (f.isDone()) {
                        f.get();
                    }
                } catch (CancellationException e) {
                    t = e;
                } catch (ExecutionException e) {
                    t = e.getCause();
                } catch (InterruptedException e) {
                    t = e.getCause();
                }
            }
            if (t != null) {
                JXLog.e(JXLog.Module.message, "msgsender", "afterExecute", t.getMessage(), t);
            }
        }
    };
    private volatile boolean running = false;
    private final String logTag = "msgsender";
    
    /**
     * Hashtable methods are synchronized, so each put, get or remove from worker threads, upload
     * callbacks and onResponse callers is done under the table's lock.
     */
    private MessageSender() {
        this.tasksByMessageId = new Hashtable();
        this.taskQueue = new LinkedBlockingQueue();
        this.resendCounts = new Hashtable();
    }
    
    /**
     * Synchronized so that two threads calling at the same time cannot each create an instance.
     */
    public synchronized static MessageSender getInstance() {
    	if(instance == null) {
    		instance = new MessageSender();
    	}
    	return instance;
    }
    
    /**
     * Returns false, and the caller then skips submission, when the message is null or its id is
     * null or empty (TextUtils.isEmpty covers both). An id is required because onResponse and
     * cancel find tasks only by id.
     */
    private boolean addTask(SendTask task) {
    	boolean succ = false;
    	
        JXMessage message = task.message;
        if ((message != null) && (!TextUtils.isEmpty(message.getMessageId()))) {
            tasksByMessageId.put(message.getMessageId(), task);
            succ = true;
        } else {
        	JXLog.e(JXLog.Module.message, logTag, "addtask", "message is null or messageId is empty");
        }

        return succ;
    }
    
    /**
     * 发送消息
     */
    final void send(JXMessage message) {
    	// A message without a sender gets the session's current XMPP username before it is queued.
    	String sessionUsername = JXEntityFactory.getInstance().getSession().getCurrentXmppUsername();
    	if(message.getFrom() == null) {
    		message.setFrom(sessionUsername);
    	}
    	
        boolean succ = true;
        // Only the recipient id is recorded here; run turns it into a MultiUserChat for group and
        // chatroom messages, and chat stays null.
        String toId = message.getTo();
        SendTask task = new SendTask(toId, message);
        succ = addTask(task);
        
        if(succ) {
        	executor.submit(task);
        }
    }
    
    /**
     * Opening the task's done condition makes a pending sendWithRetry wait return at once. The id
     * is removed from both tables even when no task is registered, so a leftover resend count is
     * dropped as well.
     */
    public final void cancel(String messageId) {
		SendTask task = tasksByMessageId.get(messageId);
		if(task != null) {
			task.cancel();
		}
		tasksByMessageId.remove(messageId);
		resendCounts.remove(messageId);
	}

    /**
     * A receipt or an error from the server for a sent message ends its wait, so the task stops
     * resending, and drops the task and its resend count.
     */
    public final void onResponse(String messageId) {
        // Null ids are ignored because Hashtable throws NullPointerException for a null key.
        if (messageId != null) {
            cancel(messageId);
        }
    }

    /**
     * 直接发送消息
     * 
     * @param chat
     * 			chat对象
     * @param message
	 *            消息实体
     */
    final void sendByChat(Chat chat, JXMessage message) {
    	// The task carries the given Chat and no recipient id, so run skips its multi-user chat
    	// lookup for it.
    	SendTask task = new SendTask(chat, message);
    	boolean succ = addTask(task);
        if(succ) {
        	executor.submit(task);
        }
    }
    
    /**
     * 发送群组消息
     * 
     * @param message
	 *            消息实体
     */
    final void sendToRoom(JXMessage message) {
    	// The room is resolved on the caller's thread before queuing; with mucChat already set,
    	// run does no lookup.
    	MultiUserChat groupChat = JXEntityFactory.getInstance().getChat().getMultiUserChat(message);
    	SendTask task = new SendTask(groupChat, message);
    	boolean succ = addTask(task);
        if(succ) {
        	executor.submit(task);
        }
    }
    
    /**
     * Sends one message. Exactly one of toId, chat or mucChat is set by the constructor used, and
     * run may fill mucChat later. The done condition is opened by cancel, onFailure or
     * cancelUpload and never closed, so once it is open every later block on it returns
     * immediately.
     */
    final class SendTask implements Runnable {

    	private MultiUserChat mucChat;
    	private Chat chat;
		private JXMessage message;
		private String toId;

		// 消息发送可能超时，取决于 done.block() 的等待时间
		private ConditionVariable done = new ConditionVariable();
		/**
		 * Handle returned by FileStorage.upload for the main media file. A null value right after
		 * upload means the transfer did not start, which the send methods record as a failure;
		 * cancelUpload uses it to stop the transfer.
		 */
		private TransferTask uploadHandle;
		
		SendTask(String toId, JXMessage message) {
			this.toId = toId;
			this.message = message;
		}
		
		SendTask(Chat chat, JXMessage message) {
			this.chat = chat;
			this.message = message;
		}
		
		SendTask(MultiUserChat mucChat, JXMessage message) {
			this.mucChat = mucChat;
			this.message = message;
		}

		/**
		 * Uploads a thumbnail and blocks the calling thread until a callback fires or a minute
		 * passes. It returns the uploaded URL, or null on failure or timeout.
		 */
		private String uploadThumbnail(String thumbnailPath, String remoteUrl) {
			// The anonymous callback cannot assign a local variable, so it hands the URL back
			// through this final map.
			final Map<String, String> result = new HashMap<String, String>(1);
			JXConfigManager.getInstance().getAppKeyBase();
			final ConditionVariable uploaded = new ConditionVariable();
			try {
				TransferTask th = FileStorage.instance.upload(thumbnailPath, remoteUrl, "image/jpeg", new TransferCallback() {
					
					@Override
					public void onSuccess(String url) {
						JXLog.d(JXLog.Module.message, logTag, "thumbnail", "upload thumbnail success value=" + url);
						result.put("thumbnail", url);
						uploaded.open();
					}
					
					@Override
					public void onProgress(String url, int total, int progress) {
					}
					
					@Override
					public void onFailure(String url, FileException error) {
						JXLog.d(JXLog.Module.message, logTag, "thumbnail", "upload thumbnail failed, " + error.getMessage());
						uploaded.open();
					}
				});
				
				// With a null handle no callback will come, so the condition is opened here
				// instead of waiting out the full minute.
				if (th == null) {
					JXLog.e(JXLog.Module.message, logTag, "thumbnail", "upload thumbnail failed ossFilename=" + remoteUrl);
					
					uploaded.open();
				}
			} catch (Exception e) {
				// An exception during upload also opens the condition at once, so the method
				// returns null without waiting.
				JXLog.e(JXLog.Module.message, logTag, "thumbnail", "upload thumbnail exception");
				JXLog.e(JXLog.Module.message, logTag, "thumbnail", e.getMessage(), e);
				uploaded.open();
			}
			// Only onSuccess stores a value in result. A null return therefore means the upload
			// failed or timed out.
			boolean success = uploaded.block(60000);
			if(!success) {
				JXLog.e(JXLog.Module.message, logTag, "thumbnail", "upload timeout, upload thumbnail did not finish within minute");
			}
			return result.get("thumbnail");
		}
		
		/**
		 * Blocks with no timeout until the session's connection lock opens. run calls it before
		 * any work and the resend loop calls it before each resend, so nothing is sent while the
		 * lock is closed.
		 */
		private void awaitSession() {
			JXEntityFactory.getInstance().getSession().getConnectionLock().block();
		}
		
		/**
		 * Sends, then waits up to 30 seconds for done to open through onResponse or cancel. Worked
		 * count: the first timeout stores 1, the second 2, the third 3, and the fourth computes 4,
		 * which is over 3, and fails the message. So a message is sent at most four times, with
		 * about 4×30 + 3×5 = 135 seconds of waiting before it fails, not counting session waits.
		 */
		private void sendWithRetry() {
			String messageId;
			while(true) {
				// Group, chatroom and customer-service messages with the ROBOT attribute go
				// through the one-to-one sendChat path using the task's chat; the others go
				// through the multi-user chat.
				switch(message.getChatType()) {
					case GROUP_CHAT:
					case CHATROOM:
					case CUSTOMER_SERVICE:
						if (message.getBooleanAttribute(JXMessageAttribute.ROBOT.value(), false)) {
							JXEntityFactory.getInstance().getChat().sendChat(chat, message);
						} else {
							JXEntityFactory.getInstance().getChat().sendMultiUserChat(mucChat, message);
						}
						break;
					case SINGLE_CHAT:
						JXEntityFactory.getInstance().getChat().sendChat(chat, message);
						break;
					default:break;
				}

				// Because done is never closed, a response that arrives during the five-second
				// pause still leaves it open. The loop then sends once more and this wait returns
				// at once.
				boolean finished = done.block(30000);
				if (finished) {
					JXLog.d(JXLog.Module.message, logTag, "text", "message send by xmpp finish " + message.getMessageId());
					break;
				}
				
				JXLog.e(JXLog.Module.message, logTag, "text", "message send by xmpp without response resend " + message.getMessageId());
				
				messageId = message.getMessageId();
				Integer oldSendTimes = resendCounts.get(messageId);
				int sendTimes;
				if(oldSendTimes != null) {
					sendTimes = oldSendTimes.intValue() + 1;
				} else {
					sendTimes = 1;
				}
				JXLog.d(JXLog.Module.message, logTag, "resend", "message("+messageId+") send by xmpp timeout, send times:" + sendTimes);
				// The count is removed rather than stored once the limit is passed, so a later
				// task with the same id starts again from zero.
				if(sendTimes > 3) {
					resendCounts.remove(messageId);
					JXLog.e(JXLog.Module.message, logTag, "resend", "message "+messageId+" failed, resend times over 3");
					// The FAILED status is stored before listeners are notified, so a listener
					// reading the message back from the DAO sees the new status.
					message.setStatus(JXMessage.Status.FAILED);
					JXEntityFactory.getInstance().getMessageDao().updateMessage(message);
					
					JXChatManager.getInstance().notifyMessageFailed(message, 9999, "resend failed");
					break;
				}
				resendCounts.put(messageId, Integer.valueOf(sendTimes));

				// An interrupt only cuts the pause short; it is logged and the loop goes on to the
				// session wait and the next send.
				try {
					TimeUnit.SECONDS.sleep(5);
				} catch (InterruptedException e) {
					JXLog.e(JXLog.Module.message, logTag, "resend", e.getMessage(), e);
				}
				awaitSession();
			}
			
		}
		
		/**
		 * Returns false only when the message is not an ImageMessage, its local file is missing,
		 * or upload throws. A true result means upload returned (the null-handle case is reported
		 * below), and the message itself is sent later from onSuccess; run ignores the return
		 * value.
		 */
		private boolean sendImage() {
			boolean succ = true;
			if(!(message instanceof ImageMessage)) {
				JXLog.e(JXLog.Module.message, logTag, "img", "send image message type does not correspond with message entity");
				succ = false;
			} else {
				final ImageMessage imgMsg = (ImageMessage) message;
				File originalFile;

				// GIFs skip compression and thumbnail upload and go through sendFile, which
				// proceeds only if the message is also a FileMessage.
				if (imgMsg.isGif()) {
					JXLog.d(JXLog.Module.message, logTag, "img", "send gif image file");
					succ = sendFile();
					return succ;
				}

				final String filePath = imgMsg.getLocalUrl();
				if(filePath != null) {
					originalFile = new File(filePath);
				} else {
					originalFile = null;
				}
				boolean fileExists = originalFile != null && originalFile.exists();
				if (fileExists) {
					JXLog.d(JXLog.Module.message, logTag, "img", "original:" + imgMsg.isOriginal());
					
					File fileTarget;
					String uploadPath;
					// Unless the original flag is set, compressImage supplies the path to upload.
					// When it equals the source path, the source file itself is uploaded and its
					// size is logged.
					if(!imgMsg.isOriginal()) {
						uploadPath = ImageCompressor.compressImage(filePath);
						if(!filePath.equals(uploadPath)) {
							JXLog.d(JXLog.Module.message, logTag, "img", "compress image from " + filePath + ", to " + uploadPath);
							fileTarget = new File(uploadPath);
						} else {
							fileTarget = originalFile;
						}
					} else {
						uploadPath = filePath;
						fileTarget = originalFile;
					}
					
					long size = fileTarget.length();
					JXLog.d(JXLog.Module.message, logTag, "img", "send image " + uploadPath + "," + size);

					JXConfigManager.getInstance().getAppKeyBase();
					
					try {
						String url = imgMsg.getRemoteUrl();
						// The upload targets the message's preset remote URL; the callback's
						// downloadUrl is only logged.
						uploadHandle = FileStorage.instance.upload(uploadPath, url, "image/jpeg", 
								new TransferCallback() {
						
						@Override
						public void onSuccess(String downloadUrl) {
							// The thumbnail is uploaded synchronously inside this callback, and
							// the message is sent only when both uploads succeed. sendWithRetry
							// then blocks the thread that delivered this callback for the whole
							// resend cycle. Exceptions are logged and not passed back to
							// FileStorage.
							try {
								JXLog.d(JXLog.Module.message, logTag, "img", "upload file success " + downloadUrl);
								
								String thumbnailPath = imgMsg.getThumbnailUrl();
								
								String value = uploadThumbnail(thumbnailPath, imgMsg.getRemoteThumbnailUrl());
								
								if(value != null) {
									sendWithRetry();
								} else {
									JXLog.e(JXLog.Module.message, logTag, "img", "upload thumbnail timeout or failed");
									
									// The SendTask.this qualifier is required: inside the
									// anonymous callback, the unqualified name onFailure would
									// resolve to the callback's own two-argument onFailure.
									SendTask.this.onFailure();
									
									message.setStatus(JXMessage.Status.FAILED);
									JXEntityFactory.getInstance().getMessageDao().updateMessage(message);
									
									JXChatManager.getInstance().notifyMessageFailed(message, 1315, "file upload failed");
								}
							} catch(Exception e) {
								JXLog.e(JXLog.Module.message, logTag, "img", e.getMessage(), e);
							}
						}
						
						@Override
						public void onProgress(String url, int total, int progress) {
							JXChatManager.getInstance().notifyMessageProgress(message, progress, total);
						}
						
						@Override
						public void onFailure(String url, FileException error) {
							try {
								JXLog.e(JXLog.Module.message, logTag, "img", "upload image failed " + url, error);
								
								SendTask.this.onFailure();
								
								message.setStatus(JXMessage.Status.FAILED);
								JXEntityFactory.getInstance().getMessageDao().updateMessage(message);
								
								JXChatManager.getInstance().notifyMessageFailed(message, 1315, "file upload failed");
							} catch(Exception e) {
								JXLog.e(JXLog.Module.message, logTag, "img", error.getMessage(), error);
							}
						}
					});
						
						// A null handle means the upload never started and no callback will
						// arrive, so the failure is recorded here; the method still returns true.
						if(uploadHandle == null) {
							JXLog.e(JXLog.Module.message, logTag, "img", "upload file failed ossFilename=" + url);
							
							message.setStatus(JXMessage.Status.FAILED);
							JXEntityFactory.getInstance().getMessageDao().updateMessage(message);
							
							JXChatManager.getInstance().notifyMessageFailed(message, 1315, "file upload failed");
						}
					} catch (Exception e) {
						succ = false;
						JXLog.e(JXLog.Module.message, logTag, "img", "upload file failed message=" + message);
						JXLog.e(JXLog.Module.message, logTag, "img", e.getMessage(), e);
					}
					
				} else {
					// A null or missing local path fails the message at once, with a different
					// code from upload failures, and returns false.
					JXLog.e(JXLog.Module.message, logTag, "img", "file not exist " + filePath);
					try {
						message.setStatus(JXMessage.Status.FAILED);
						JXEntityFactory.getInstance().getMessageDao().updateMessage(message);
						
						JXChatManager.getInstance().notifyMessageFailed(message, 1306, "file not exist");
						succ = false;
					} catch (Exception e) {
						JXLog.e(JXLog.Module.message, logTag, "img", e.getMessage(), e);
						succ = false;
					}
				}
			}
			
			return succ;
		}
		
		/**
		 * Same flow as sendImage without compression or thumbnail: the local file is uploaded as
		 * raw/binary to the message's remote URL, and onSuccess sends it. Used for FILE, VCARD and
		 * VOICE messages and for GIF images.
		 */
		private boolean sendFile() {
			boolean succ = true;
			if(!(message instanceof FileMessage)) {
				JXLog.e(JXLog.Module.message, logTag, "file", "send file message type does not correspond with message entity");
				succ = false;
			} else {
				final FileMessage fileMsg = (FileMessage) message;
				File file;
				final String filePath = fileMsg.getLocalUrl();
				if(filePath != null) {
					file = new File(filePath);
				} else {
					file = null;
				}
				boolean fileExists = file != null && file.exists();
				if (fileExists) {
					long size = file.length();
					JXLog.d(JXLog.Module.message, logTag, "file", "send file " + filePath + "," + size);

					JXConfigManager.getInstance().getAppKeyBase();
					
					try {
						String url = fileMsg.getRemoteUrl();
						uploadHandle = FileStorage.instance.upload(filePath, url, "raw/binary", new TransferCallback() {
							
							@Override
							public void onSuccess(String downloadUrl) {
								try {
									JXLog.d(JXLog.Module.message, logTag, "file", "upload file success " + downloadUrl);
									// File messages have no thumbnail, so a successful upload
									// leads straight to the send and resend cycle on the
									// callback's thread.
									sendWithRetry();
								} catch(Exception e) {
									JXLog.e(JXLog.Module.message, logTag, "file", e.getMessage(), e);
								}
							}
							
							@Override
							public void onProgress(String url, int total, int progress) {
								JXChatManager.getInstance().notifyMessageProgress(message, progress, total);
							}
							
							@Override
							public void onFailure(String url, FileException error) {
								try {
									JXLog.e(JXLog.Module.message, logTag, "file", "upload file failed " + url, error);
									
									SendTask.this.onFailure();
									
									message.setStatus(JXMessage.Status.FAILED);
									JXEntityFactory.getInstance().getMessageDao().updateMessage(message);
									
									JXChatManager.getInstance().notifyMessageFailed(message, 1315, "file upload failed");
								} catch(Exception e) {
									JXLog.e(JXLog.Module.message, logTag, "file", e.getMessage(), e);
								}
							}
						});
						
						if(uploadHandle == null) {
							JXLog.e(JXLog.Module.message, logTag, "file", "upload file failed ossFilename=" + url);
							
							message.setStatus(JXMessage.Status.FAILED);
							JXEntityFactory.getInstance().getMessageDao().updateMessage(message);
							
							JXChatManager.getInstance().notifyMessageFailed(message, 1315, "file upload failed");
						}
					} catch (Exception e) {
						succ = false;
						JXLog.e(JXLog.Module.message, logTag, "file", "upload file exception message=" + message);
						JXLog.e(JXLog.Module.message, logTag, "file", e.getMessage(), e);
					}
					
				} else {
					try {
						JXLog.e(JXLog.Module.message, logTag, "file", "file not exist " + filePath);
						
						message.setStatus(JXMessage.Status.FAILED);
						
						JXEntityFactory.getInstance().getMessageDao().updateMessage(message);
						
						JXChatManager.getInstance().notifyMessageFailed(message, 1306, "file not exist");
						succ = false;
					} catch (Exception e) {
						JXLog.e(JXLog.Module.message, logTag, "file", e.getMessage(), e);
						succ = false;
					}
				}
			}
			
			return succ;
		}
		
		/**
		 * The video file is uploaded unchanged, then its thumbnail from onSuccess, then the
		 * message is sent. If the thumbnail upload fails or times out, the message fails even
		 * though the video itself was uploaded.
		 */
		private boolean sendVideo() {
			boolean succ = true;
			if(!(message instanceof VideoMessage)) {
				JXLog.e(JXLog.Module.message, logTag, "video", "send video message type does not correspond with message entity");
				succ = false;
			} else {
				final VideoMessage videoMsg = (VideoMessage) message;
				File file;
				final String filePath = videoMsg.getLocalUrl();
				if(filePath != null) {
					file = new File(filePath);
				} else {
					file = null;
				}
				boolean fileExists = file != null && file.exists();
				if (fileExists) {
					long size = file.length();
					JXLog.d(JXLog.Module.message, logTag, "video", "send video " + filePath + "," + size);

					JXConfigManager.getInstance().getAppKeyBase();
					
					try {
						String url = videoMsg.getRemoteUrl();
						uploadHandle = FileStorage.instance.upload(filePath, url, "raw/binary", new TransferCallback() {
							
							@Override
							public void onSuccess(String downloadUrl) {
								try {
									JXLog.d(JXLog.Module.message, logTag, "video", "upload file success " + downloadUrl);
									
									String thumbnailPath = videoMsg.getThumbnailUrl();
									
									String value = uploadThumbnail(thumbnailPath, videoMsg.getRemoteThumbnailUrl());
									
									if(value != null) {
										sendWithRetry();
									} else {
										JXLog.e(JXLog.Module.message, logTag, "video", "upload thumbnail timeout or failed");
										
										SendTask.this.onFailure();
										
										message.setStatus(JXMessage.Status.FAILED);
										JXEntityFactory.getInstance().getMessageDao().updateMessage(message);
										
										JXChatManager.getInstance().notifyMessageFailed(message, 1315, "file upload failed");
									}
								} catch(Exception e) {
									JXLog.e(JXLog.Module.message, logTag, "video", e.getMessage(), e);
								}
							}
							
							@Override
							public void onProgress(String url, int total, int progress) {
								JXChatManager.getInstance().notifyMessageProgress(message, progress, total);
							}
							
							@Override
							public void onFailure(String url, FileException error) {
								try {
									JXLog.e(JXLog.Module.message, logTag, "video", "upload video file failed " + url);
									
									SendTask.this.onFailure();
									
									message.setStatus(JXMessage.Status.FAILED);
									JXEntityFactory.getInstance().getMessageDao().updateMessage(message);
									
									JXChatManager.getInstance().notifyMessageFailed(message, 1315, "file upload failed");
								} catch(Exception e) {
									JXLog.e(JXLog.Module.message, logTag, "video", e.getMessage(), e);
								}
							}
							
						});
						
						if(uploadHandle == null) {
							JXLog.e(JXLog.Module.message, logTag, "video", "upload file failed ossFilename=" + url);
							
							message.setStatus(JXMessage.Status.FAILED);
							JXEntityFactory.getInstance().getMessageDao().updateMessage(message);
							
							JXChatManager.getInstance().notifyMessageFailed(message, 1315, "file upload failed");
						}
					} catch (Exception e) {
						succ = false;
						JXLog.e(JXLog.Module.message, logTag, "video", "upload file exception message=" + message);
						JXLog.e(JXLog.Module.message, logTag, "video", e.getMessage(), e);
					}
					
				} else {
					try {
						JXLog.e(JXLog.Module.message, logTag, "video", "file not exist " + filePath);
						
						message.setStatus(JXMessage.Status.FAILED);
						JXEntityFactory.getInstance().getMessageDao().updateMessage(message);
						
						JXChatManager.getInstance().notifyMessageFailed(message, 1306, "file not exist");
						succ = false;
					} catch (Exception e) {
						JXLog.e(JXLog.Module.message, logTag, "video", e.getMessage(), e);
						succ = false;
					}
				}
			}
			
			return succ;
		}

		/**
		 * A rich text message carries one image, which is always passed through compressImage
		 * because there is no original option. It is uploaded to getRemoteImageUrl and the local
		 * thumbnail to getRemoteThumbnailUrl before sending. Without a local image the message
		 * fails as a missing file.
		 */
		private boolean sendRichText() {
			boolean succ = true;
			if(!(message instanceof RichTextMessage)) {
				JXLog.e(JXLog.Module.message, logTag, "rich", "send rich text message type does not correspond with message entity");
				succ = false;
			} else {
				final RichTextMessage richTextMessage = (RichTextMessage) message;
				File originalFile;
				final String filePath = richTextMessage.getLocalImageUrl();
				if(filePath != null) {
					originalFile = new File(filePath);
				} else {
					originalFile = null;
				}
				boolean fileExists = originalFile != null && originalFile.exists();
				if (fileExists) {
					File tempFile;
					String uploadFileName = ImageCompressor.compressImage(filePath);
					if(!filePath.equals(uploadFileName)) {
						JXLog.d(JXLog.Module.message, logTag, "rich", "compress image from " + filePath + ", to " + uploadFileName);
						tempFile = new File(uploadFileName);
					} else {
						tempFile = originalFile;
					}
					long size = tempFile.length();
					JXLog.d(JXLog.Module.message, logTag, "rich", "send rich text " + uploadFileName + "," + size);

					JXConfigManager.getInstance().getAppKeyBase();
					
					try {
						String url = richTextMessage.getRemoteImageUrl();
						uploadHandle = FileStorage.instance.upload(uploadFileName, url, "image/jpeg", new TransferCallback() {
							
							@Override
							public void onSuccess(String downloadUrl) {
								try {
									JXLog.d(JXLog.Module.message, logTag, "rich", "upload file success " + downloadUrl);
									
									String thumbnailPath = richTextMessage.getLocalThumbnailUrl();
									
									String value = uploadThumbnail(thumbnailPath, richTextMessage.getRemoteThumbnailUrl());
									
									if(value != null) {
										sendWithRetry();
									} else {
										JXLog.e(JXLog.Module.message, logTag, "rich", "upload thumbnail timeout or failed");
										
										SendTask.this.onFailure();
										
										message.setStatus(JXMessage.Status.FAILED);
										JXEntityFactory.getInstance().getMessageDao().updateMessage(message);
										
										JXChatManager.getInstance().notifyMessageFailed(message, 1315, "file upload failed");
									}
								} catch(Exception e) {
									JXLog.e(JXLog.Module.message, logTag, "rich", e.getMessage(), e);
								}
							}
							
							@Override
							public void onProgress(String url, int total, int progress) {
								JXChatManager.getInstance().notifyMessageProgress(message, progress, total);
							}
							
							@Override
							public void onFailure(String url, FileException error) {
								try {
									JXLog.e(JXLog.Module.message, logTag, "rich", "upload image failed " + url, error);
									
									SendTask.this.onFailure();
									
									message.setStatus(JXMessage.Status.FAILED);
									JXEntityFactory.getInstance().getMessageDao().updateMessage(message);
									
									JXChatManager.getInstance().notifyMessageFailed(message, 1315, "file upload failed");
								} catch(Exception e) {
									JXLog.e(JXLog.Module.message, logTag, "rich", e.getMessage(), e);
								}
							}
						});
						
						if(uploadHandle == null) {
							JXLog.e(JXLog.Module.message, logTag, "rich", "upload file failed ossFilename=" + url);
							
							message.setStatus(JXMessage.Status.FAILED);
							JXEntityFactory.getInstance().getMessageDao().updateMessage(message);
							
							JXChatManager.getInstance().notifyMessageFailed(message, 1315, "file upload failed");
						}
					} catch (Exception e) {
						succ = false;
						JXLog.e(JXLog.Module.message, logTag, "rich", "upload file exception message=" + message);
						JXLog.e(JXLog.Module.message, logTag, "rich", e.getMessage(), e);
					}
					
				} else {
					try {
						JXLog.e(JXLog.Module.message, logTag, "rich", "file not exist " + filePath);
						
						message.setStatus(JXMessage.Status.FAILED);
						JXEntityFactory.getInstance().getMessageDao().updateMessage(message);
						
						JXChatManager.getInstance().notifyMessageFailed(message, 1306, "file not exist");
						succ = false;
					} catch (Exception e) {
						JXLog.e(JXLog.Module.message, logTag, "rich", e.getMessage(), e);
						succ = false;
					}
				}
			}
			
			return succ;
		}
		
		/**
		 * Only ends a pending or future wait on done; an upload already in progress keeps going,
		 * unlike cancelUpload.
		 */
		final void cancel() {
			done.open();
		}
		
		/**
		 * Called from the upload failure paths; it has the same effect as cancel, so any wait on
		 * done ends.
		 */
		final void onFailure() {
			done.open();
		}
		
		/**
		 * Stops the transfer when one was started; done is opened either way.
		 */
		final void cancelUpload() {
			if(uploadHandle != null) {
				uploadHandle.taskHandler.cancel();
			}
			done.open();
		}
		
		/**
		 * Waits for the session, makes sure a multi-user chat is available and joined, then
		 * dispatches on message type. Text, location and evaluation messages keep this pool thread
		 * for the resend cycle. Media types return once FileStorage.upload returns, and the send
		 * continues in the upload callbacks.
		 */
		@Override
		public final void run() {
			awaitSession();
			
			// 群聊在发送前需要确认是否已加入群，先加入群聊，然后再做处理
			try {
				JXMessage.ChatType type = message.getChatType();
				// The lookup runs only for tasks created by send, which have toId set and mucChat
				// unset. sendByChat leaves toId null and sendToRoom sets mucChat beforehand.
				if ((JXMessage.ChatType.GROUP_CHAT == type || JXMessage.ChatType.CHATROOM == type) && mucChat == null && toId != null) {
					switch(type) {
						case GROUP_CHAT: {
							GroupChatManager groupManager = GroupChatManager.getInstance();
							String mucJid = GroupChatManager.toMucJid(toId);
							mucChat = groupManager.chatManager.getMultiUserChat(mucJid);
							break;
						}
						case CHATROOM: {
							ChatroomManager roomManager = ChatroomManager.getInstance();
							String roomJid = ChatroomManager.toRoomJid(toId);
							mucChat = roomManager.multiUserChatManager.getMultiUserChat(roomJid);
							break;
						}
						default:break;
					}
					// Without a room the message cannot be sent, so it is marked failed and run
					// stops here.
					if (mucChat == null) {
						JXLog.e(JXLog.Module.message, logTag, "exec", "get muc failed, send message failed " + message.toString());
						message.setStatus(JXMessage.Status.FAILED);
						JXEntityFactory.getInstance().getMessageDao().updateMessage(message);
						JXChatManager.getInstance().notifyMessageFailed(message, 9999, "get muc failed");
						return;
					}
				}
			} catch (Exception e) {
				JXLog.e(JXLog.Module.message, logTag, "exec", e.getMessage(), e);
			}

			// Robot messages skip the join check; sendWithRetry sends them one-to-one instead.
			boolean isRobot = message.getBooleanAttribute(JXMessageAttribute.ROBOT.value(), false);
			switch (message.getChatType()){
				case GROUP_CHAT:
				case CHATROOM:
				case CUSTOMER_SERVICE:
					if(!isRobot) {
						// A room not yet joined is handed to JXChatManager.joinAndSend, and this
						// task ends without sending anything itself.
						if (!mucChat.isJoined()) {
							JXLog.d(JXLog.Module.message, logTag, "exec", "not joined " + mucChat.toString());
							JXChatManager.getInstance().joinAndSend(mucChat, message);
							return;
						}
					}
					break;
				default: break;
			}
			
			JXMessage.Type type = message
					.getType();

			try {
				// FILE, VCARD and VOICE share the plain upload path. Types not listed pass through
				// without any action.
				switch(type) {
					case LOCATION:
					case TEXT:
						sendWithRetry();
						break;
					case IMAGE:
						sendImage();
						break;
					case FILE:
					case VCARD:
					case VOICE:
						sendFile();
						break;
					case VIDEO:
						sendVideo();
						break;
					case RICHTEXT:
						sendRichText();
						break;
					case EVALUATION:
						sendWithRetry();
						break;
					default:
						break;
				}
			} catch(Exception e) {
				JXLog.e(JXLog.Module.message, logTag, "exec", "message=" + message);
				JXLog.e(JXLog.Module.message, logTag, "exec", e.getMessage(), e);
			}
		}
	}

}
