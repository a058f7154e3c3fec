/*
 * Delivers Intents between parts of the same process without going through the system broadcast
 * mechanism. Receivers register IntentFilters. sendBroadcast looks up records by action, checks
 * each full filter, queues the matches as a PendingBroadcast and posts message 1 to a Handler,
 * whose looper thread later calls onReceive. The receiverFilters map also serves as the lock for
 * both maps and the pending list. getInstance keeps one shared instance on the EventDispatcher
 * looper, and getLooperInstance keeps a second one on a looper supplied by the caller.
 */
package app.telemetry;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.Set;

public class LocalBroadcaster {
   public static LocalBroadcaster instance = null;
   public static final Object instanceLock = new Object();
   public static LocalBroadcaster looperInstance = null;
   /**
    * Every filter registered for each receiver, kept so unregisterReceiver can find which actions
    * to clean up.
    */
   public final HashMap<BroadcastReceiver, ArrayList<IntentFilter>> receiverFilters;
   /**
    * Records indexed by action: a filter's single record appears under each action that filter
    * lists.
    */
   public final HashMap<String, ArrayList<LocalBroadcaster.ReceiverRecord>> actionReceivers;
   public final ArrayList<LocalBroadcaster.PendingBroadcast> pending;
   public final Handler handler;
   public final Context context;
   public static final Object looperLock = new Object();

   /**
    * Inert instance with no context or handler. Register, unregister and send do nothing here, and
    * sendBroadcast returns false.
    */
   public LocalBroadcaster() {
      this.receiverFilters = new HashMap();
      this.actionReceivers = new HashMap();
      this.pending = new ArrayList();
      this.handler = null;
      this.context = null;
   }

   public LocalBroadcaster(final Context context, Looper looper) {
      this.receiverFilters = new HashMap();
      this.actionReceivers = new HashMap();
      this.pending = new ArrayList();
      this.context = context;
      this.handler = new Handler(looper) {
         public void handleMessage(Message msg) {
            if (msg.what == 1) {
               // Repeats until pending is empty, so broadcasts that receivers queue during
               // delivery are handled within the same message.
               while(true) {
                  LocalBroadcaster.PendingBroadcast[] brs;
                  // The queue is copied and cleared under the lock, and receivers are called after
                  // it is released, so other threads registering or sending are not held up by
                  // slow receivers.
                  synchronized(LocalBroadcaster.this.receiverFilters) {
                     int N = LocalBroadcaster.this.pending.size();
                     if (N <= 0) {
                        return;
                     }

                     brs = new LocalBroadcaster.PendingBroadcast[N];
                     LocalBroadcaster.this.pending.toArray(brs);
                     LocalBroadcaster.this.pending.clear();
                  }

                  for(int i = 0; i < brs.length; ++i) {
                     LocalBroadcaster.PendingBroadcast br = brs[i];
                     int nbrs = br.receivers.size();

                     for(int j = 0; j < nbrs; ++j) {
                        // Each receiver gets the context passed to the constructor, not the
                        // sender's.
                        br.receivers.get(j).receiver.onReceive(context, br.intent);
                     }
                  }
               }
            } else {
               super.handleMessage(msg);
            }
         }
      };
   }

   /**
    * Creates the shared instance on first use, and again whenever the looper thread behind it has
    * died, after making sure EventDispatcher is running. If any step throws, a new inert instance
    * is returned and nothing is cached, so the next call retries.
    */
   public static LocalBroadcaster getInstance(Context sdkContext) {
      synchronized(instanceLock) {
         try {
            if (instance == null || !instance.handler.getLooper().getThread().isAlive()) {
               EventDispatcher.ensureStarted();
               instance = new LocalBroadcaster(sdkContext.getApplicationContext(), EventDispatcher.getLooper());
            }

            return instance;
         } catch (Exception e) {
            return new LocalBroadcaster();
         }
      }
   }

   /**
    * Unlike getInstance, the looper argument matters only on the first call: later calls return
    * the same instance whatever looper is passed. Errors yield null rather than an inert instance.
    */
   public static LocalBroadcaster getLooperInstance(Context sdkContext, Looper looper) {
      synchronized(looperLock) {
         try {
            if (looperInstance == null) {
               looperInstance = new LocalBroadcaster(sdkContext.getApplicationContext(), looper);
            }

            return looperInstance;
         } catch (Exception e) {
            return null;
         }
      }
   }

   /**
    * Each call makes one ReceiverRecord, shared by every action of the filter. Registering the
    * same receiver again adds another filter and record rather than replacing the old one. A
    * filter with no actions is stored but never matches.
    */
   public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
      if (this.context != null && this.handler != null) {
         synchronized(this.receiverFilters) {
            LocalBroadcaster.ReceiverRecord entry = new LocalBroadcaster.ReceiverRecord(filter, receiver);
            ArrayList<IntentFilter> filters = this.receiverFilters.get(receiver);
            if (filters == null) {
               filters = new ArrayList(1);
               this.receiverFilters.put(receiver, filters);
            }

            filters.add(filter);
            int s = filter.countActions();

            for(int i = 0; i < s; ++i) {
               String action = filter.getAction(i);
               ArrayList<LocalBroadcaster.ReceiverRecord> entries = this.actionReceivers.get(action);
               if (entries == null) {
                  entries = new ArrayList(1);
                  this.actionReceivers.put(action, entries);
               }

               entries.add(entry);
            }

         }
      }
   }

   /**
    * Removes the receiver's records under every action of every filter it registered. An unknown
    * receiver is ignored.
    */
   public void unregisterReceiver(BroadcastReceiver receiver) {
      if (this.context != null && this.handler != null) {
         synchronized(this.receiverFilters) {
            ArrayList<IntentFilter> filters = this.receiverFilters.remove(receiver);
            if (filters == null) {
               return;
            }

            for(int i = 0; i < filters.size(); ++i) {
               IntentFilter filter = filters.get(i);
               int k = 0;

               for(int lenAction = filter.countActions(); k < lenAction; ++k) {
                  String action = filter.getAction(k);
                  ArrayList<LocalBroadcaster.ReceiverRecord> records = this.actionReceivers.get(action);
                  if (records != null) {
                     for(int l = 0; l < records.size(); ++l) {
                        LocalBroadcaster.ReceiverRecord entry = records.get(l);
                        if (entry.receiver == receiver) {
                           // The post-decrement keeps the index on the element that slid into the
                           // removed slot, so adjacent records are not skipped.
                           records.remove(l--);
                        }
                     }

                     if (records.size() <= 0) {
                        this.actionReceivers.remove(action);
                     }
                  }
               }
            }

         }
      }
   }

   /**
    * Returns true only when at least one filter matched. Delivery happens later on the handler's
    * thread, so true does not mean any receiver has run yet.
    */
   public boolean sendBroadcast(Intent intent) {
      if (this.context != null && this.handler != null) {
         synchronized(this.receiverFilters) {
            String action = intent.getAction();
            String type = intent.resolveTypeIfNeeded(this.context.getContentResolver());
            Uri data = intent.getData();
            String scheme = intent.getScheme();
            Set<String> categories = intent.getCategories();
            // 8 is the value of Intent.FLAG_DEBUG_LOG_RESOLUTION.
            boolean debug = (intent.getFlags() & 8) != 0;
            if (debug) {
               intent.toString();
            }

            // Only records listed under the exact action are candidates. The full filter test
            // below also checks type, scheme, data and categories.
            ArrayList<LocalBroadcaster.ReceiverRecord> entries = this.actionReceivers.get(intent.getAction());
            if (entries != null) {
               if (debug) {
                  entries.toString();
               }

               ArrayList<LocalBroadcaster.ReceiverRecord> receivers = null;

               for(int i = 0; i < entries.size(); ++i) {
                  LocalBroadcaster.ReceiverRecord receiver = entries.get(i);
                  if (debug) {
                     Objects.toString(receiver.filter);
                  }

                  // queued marks a record already picked during this send, so a record listed
                  // twice under the action is added only once.
                  if (!receiver.queued) {
                     int match = receiver.filter.match(action, type, scheme, data, categories, "TUBroadcastManager");
                     if (match >= 0) {
                        if (debug) {
                           Integer.toHexString(match);
                        }

                        if (receivers == null) {
                           receivers = new ArrayList();
                        }

                        receivers.add(receiver);
                        receiver.queued = true;
                     }
                  }
               }

               if (receivers != null) {
                  // queued is reset right away, so it only removes duplicates within this single
                  // call.
                  for(int i = 0; i < receivers.size(); ++i) {
                     receivers.get(i).queued = false;
                  }

                  this.pending.add(new LocalBroadcaster.PendingBroadcast(intent, receivers));
                  // A drain message that is already waiting will pick this broadcast up too, so a
                  // second one is not posted.
                  if (!this.handler.hasMessages(1)) {
                     this.handler.sendEmptyMessage(1);
                  }

                  return true;
               }
            }

            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Pairs a receiver with one of its filters. queued is scratch state used only inside
    * sendBroadcast.
    */
   public static class ReceiverRecord {
      public final IntentFilter filter;
      public final BroadcastReceiver receiver;
      public boolean queued;

      public ReceiverRecord(IntentFilter filter, BroadcastReceiver receiver) {
         this.filter = filter;
         this.receiver = receiver;
      }

      @Override
      public String toString() {
         StringBuilder builder = new StringBuilder(128);
         builder.append("Receiver{");
         builder.append(this.receiver);
         builder.append(" filter=");
         builder.append(this.filter);
         builder.append("}");
         return builder.toString();
      }
   }

   /**
    * An intent with the records it matched at send time. Unregistering afterwards does not remove
    * a receiver from a delivery that is already queued.
    */
   public static class PendingBroadcast {
      public final Intent intent;
      public final ArrayList<LocalBroadcaster.ReceiverRecord> receivers;

      public PendingBroadcast(Intent intent, ArrayList<LocalBroadcaster.ReceiverRecord> receivers) {
         this.intent = intent;
         this.receivers = receivers;
      }
   }
}
