/*
 * Runs HTTP GET requests one at a time on a background thread started by the constructor. enqueue
 * appends a URL string to pending and wakes the thread; run fetches the head of pending, appends
 * any body to results, then removes the request, and callers poll takeResult. The static
 * errorCount, lastStatus and referer are shared by all fetches: failures lengthen the pause
 * between requests, and a set referer is sent once and then cleared.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class RequestQueue implements Runnable {
   public Vector results = new Vector();
   /**
    * Raised on each failure or redirect and reset to zero by a 200 response; run sleeps 500 <<
    * errorCount ms, so three failures give a 4000 ms pause.
    */
   public static byte errorCount = 0;
   public static String lastStatus = "OK";
   public static String referer = "";
   // WAP 网关, 可由 Gateway 设置替换
   public static String gateway = "10.0.0.172:80";
   /**
    * Static 256-byte read buffer that fetch reuses as a ring.
    */
   public static byte[] buffer = new byte[256];
   /**
    * True only while run is inside wait, so wakeUp notifies only when the thread is asleep.
    */
   private boolean waiting = false;
   public boolean running = true;
   public Vector pending = new Vector();

   public RequestQueue() {
      // Resetting the shared count gives a new queue the shortest pause.
      errorCount = 0;
      (new Thread(this)).start();
   }

   public final void enqueue(String request) {
      this.pending.addElement(request);
      this.wakeUp();
   }

   private synchronized void wakeUp() {
      if(this.waiting) {
         this.notify();
      }

   }

   /**
    * Returns results in arrival order, or null when none are waiting.
    */
   public final byte[] takeResult() {
      byte[] result = null;
      if(!this.results.isEmpty()) {
         Object first = this.results.firstElement();
         this.results.removeElementAt(0);
         if(first instanceof byte[]) {
            result = (byte[])first;
         }
      }

      return result;
   }

   /**
    * Stays true while a request is being fetched, because run removes it from pending only after
    * the fetch.
    */
   public final boolean hasWork() {
      return !this.pending.isEmpty() || !this.results.isEmpty();
   }

   public final void run() {
      while(this.running) {
         while(this.pending.size() == 0) {
            try {
               synchronized(this) {
                  this.waiting = true;
                  // Checked again under the lock: a request enqueued since the check sent no notify.
                  if(this.pending.size() == 0) {
                     this.wait();
                  }

                  this.waiting = false;
               }
            } catch (Exception ignored) {
            }

            if(!this.running) {
               return;
            }
         }

         if(this.pending.size() != 0) {
            String request;
            byte[] body;
            // a trailing "NOx=" is stripped instead of appending the x parameter
            if((body = fetch(!(request = (String)this.pending.elementAt(0)).endsWith("NOx=")?request + "&x=/":request.substring(0, request.length() - 4), 0)) != null) {
               // A silent request yields null and adds nothing to results.
               this.results.addElement(body);
            }

            this.pending.removeElementAt(0);

            try {
               Thread.sleep(500 << errorCount);
            } catch (Exception ignored) {
            }
         }
      }

   }

   /**
    * Returns the body on a 200 and two bytes (low, high) for any other status except 302. A third
    * redirect in a row or an exception gives the single byte 99, and an "s:" request gives null.
    * stage records how far it got for lastStatus.
    */
   private static byte[] fetch(String url, int redirects) {
      HttpConnection connection = null;
      InputStream stream = null;
      int slash = 0;
      byte stage = 0;
      byte[] result = new byte[]{(byte)99};
      byte silent = 0;

      try {
         if(url.startsWith("http://")) {
            url = url.substring(7);
         }

         // an "s:" prefix sends the request but discards the response
         if(url.startsWith("s:")) {
            silent = 1;
            url = url.substring(2);
         }

         String target;
         if(GameUtils.useGateway) {
            // go through the gateway and pass the real host in X-Online-Host
            slash = url.indexOf('/');
            target = "http://" + gateway + url.substring(slash);
         } else {
            target = "http://" + url;
         }

         System.out.println("REQ:" + target);
         stage = 1;
         connection = (HttpConnection)Connector.open(target, Connector.READ, true);
         stage = 2;
         connection.setRequestMethod("GET");
         stage = 3;
         if(GameUtils.useGateway) {
            connection.setRequestProperty("X-Online-Host", url.substring(0, slash));
         }

         if(referer != null && !"".equals(referer)) {
            System.out.println("Referer:" + referer);
            connection.setRequestProperty("Referer", referer);
            // Cleared after use so the referer goes only with this one request.
            referer = "";
         }

         connection.setRequestProperty("Connection", "close");
         stage = 4;
         int responseCode = connection.getResponseCode();
         if(silent != 0) {
            connection.close();
            return null;
         } else {
            stage = 5;
            if(responseCode != 200 && responseCode != 302) {
               ++errorCount;
               connection.close();
               // A 404 is returned as {0x94, 0x01}.
               return new byte[]{(byte)(responseCode & 255), (byte)(responseCode >> 8)};
            } else {
               if(responseCode == 302) {
                  String location;
                  lastStatus = "302:" + (location = connection.getHeaderField("Location"));
                  // Recursion is bounded by redirects, the count of 302s in a row: the third one
                  // stops.
                  ++errorCount;
                  if(redirects >= 2) {
                     return result;
                  }

                  return fetch(location, redirects + 1);
               } else {
                  errorCount = 0;
                  stream = connection.openInputStream();
                  stage = 6;
                  ByteArrayOutputStream output = new ByteArrayOutputStream();
                  int length;

                  // Each chunk is copied out before the offset wraps back to 0 at 256, so the
                  // buffer only bounds a single read; the thread yields between reads.
                  for(int offset = 0; (length = stream.read(buffer, offset, 256 - offset)) >= 0; Thread.yield()) {
                     output.write(buffer, offset, length);
                     offset += length;
                     if(offset >= 256) {
                        offset = 0;
                     }
                  }

                  stage = 7;
                  result = output.toByteArray();
                  output.close();
                  return result;
               }
            }
         }
      } catch (Exception e) {
         ++errorCount;
         lastStatus = "errorPos=" + stage + e.toString();
      } finally {
         // Runs on every return path, including the early ones, so the stream and connection are
         // closed however fetch ends.
         GameUtils.closeStream(stream);
         if(connection != null) {
            try {
               connection.close();
            } catch (Exception ignored) {
            }
         }
      }

      return silent == 0?result:null;
   }
}
