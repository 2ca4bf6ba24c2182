/*
 * Holds a doubly linked list node with unlink, plus static helpers that test separator characters,
 * build an indexed-colour Image from a palette bitmap, and download the content CRC file before
 * opening the cache files. createImage stores the image size and colour model in
 * ErrorReporter.imageHeight, BufferPool.imageWidth and BitmapFont.colorModel, which
 * PackedImage.drawPixels reads when it pushes pixels to the image consumer. The static pending
 * Context is shared: isSeparator and unlink may clear it, while loadContentCrcs reads its file
 * handles, so it must be set before loadContentCrcs runs.
 */
import java.awt.Component;
import java.awt.Image;
import java.awt.image.IndexColorModel;
import java.io.IOException;
import java.net.URL;

class ContentNode {

   /**
    * Returns true for space, underscore, non-breaking space (160) and hyphen, since ~c == -46
    * holds only for c == 45; a check of 112 or less also clears the shared pending context.
    */
   static final boolean isSeparator(int check, char c) {
      try {
         separatorCount++;
         if (check <= 112)
            pending = null;

         return c == ' ' || c == '_' || c == 160 || ~c == -46;
      } catch (RuntimeException ex) {
         // Runtime failures are rethrown through Errors.wrapError, which appends this method's tag
         // and its arguments to the chained message.
         throw Errors.wrapError(ex, "d.IA(" + check + ',' + c + ')');
      }
   }

   static final Image createImage(int check, Component component, byte[] data) {
      boolean flag = client.flowFlag;
      try {
         // Width and height are 16-bit little-endian values at header bytes 12-13 and 14-15; for
         // example bytes 14 and 15 holding 0x40 and 0x01 give a height of 1*256+64 = 320.
         ErrorReporter.imageHeight = (data[15] & 0xff) * 256 + (data[14] & 0xff);
         BufferPool.imageWidth = (data[13] & 0xff) * 256 + (data[12] & 0xff);
         imageCount++;
         byte[] reds = new byte[256];
         byte[] greens = new byte[256];
         byte[] blues = new byte[256];

         int idx = 0;
         // With client.flowFlag false the bound is tested before every pass, so 256 palette
         // entries are read and then the image is built.
         for (boolean checkEnd = !flag; ; checkEnd = true) {
            if (checkEnd && idx >= 256) {
               BitmapFont.colorModel = new IndexColorModel(8, 256, reds, greens, blues);
               byte[] pixels = new byte[ErrorReporter.imageHeight * BufferPool.imageWidth];
               int offset = 0;

               // rows are stored bottom-up after the 18-byte header and the palette
               int i = ErrorReporter.imageHeight - 1;
               for (boolean checkRow = !flag; !checkRow || ~i <= -1; checkRow = true) {
                  int j = 0;
                  for (boolean checkColumn = !flag; !checkColumn || j < BufferPool.imageWidth; checkColumn = true) {
                     // Pixel data starts at byte 786, after the 18-byte header and 256*3 palette
                     // bytes; with width 4 and height 2, stored row 1 fills pixels[0..3] and
                     // stored row 0 fills pixels[4..7].
                     pixels[offset++] = data[i * BufferPool.imageWidth + (786 + j)];
                     j++;
                  }
                  i--;
               }

               // The image is produced by HuffmanCodec.helper; drawPixels sends pixels only while
               // NodeList.imageConsumer is set, so pushes alternate with prepareImage calls.
               Image image = component.createImage(HuffmanCodec.helper);
               PackedImage.drawPixels(65, pixels);
               component.prepareImage(image, HuffmanCodec.helper);
               PackedImage.drawPixels(90, pixels);
               component.prepareImage(image, HuffmanCodec.helper);

               // Only a check below -98 gets the image back; otherwise null is returned after the
               // pixels have still been pushed twice.
               if (check >= -98) {
                  return null;
               } else {
                  PackedImage.drawPixels(69, pixels);
                  component.prepareImage(image, HuffmanCodec.helper);
                  return image;
               }
            }

            // palette entries are stored as blue, green, red
            reds[idx] = data[idx * 3 + 20];
            greens[idx] = data[idx * 3 + 19];
            blues[idx] = data[3 * idx + 18];
            idx++;
         }
      } catch (RuntimeException ex) {
         throw Errors.wrapError(ex,
               "d.JA(" + check + ',' + (component != null ? "{...}" : "null") + ',' + (data != null ? "{...}" : "null") + ')');
      }
   }

   /**
    * Splices this node out of its list by joining its neighbours; a node whose next is null is
    * treated as not linked and left unchanged.
    */
   final void unlink(boolean keepPending) {
      try {
         unlinkCount++;
         if (next == null) {
            return;
         } else {
            next.prev = prev;
            prev.next = next;
            // Clearing pending here affects the static context shared by every node, not just this
            // one.
            if (!keepPending)
               pending = null;

            // Nulling both links makes a second call return early instead of rewriting its old
            // neighbours.
            prev = null;
            next = null;
         }
      } catch (RuntimeException ex) {
         throw Errors.wrapError(ex, "d.KA(" + keepPending + ')');
      }
   }

   /**
    * Remembers the owner and base URL, downloads the CRC file, fills ModeConfig.levels with its
    * first 12 ints, checks the checksum and then opens the cache files held by pending.
    */
   static final void loadContentCrcs(URL url, int check, Component2 owner) throws IOException {
      boolean b = client.flowFlag;
      try {
         loadCount++;
         FileLoader.owner = owner;
         TrigTables.baseUrl = url;
         // The file name is "contentcrcs" followed by the hex form of
         // TimeSource.currentTime(-106), resolved against the base URL.
         URL crcURL = new URL(TrigTables.baseUrl, "contentcrcs" + Long.toHexString(TimeSource.currentTime(-106)));
         HashLookup.emptyText = "Checking for new content";
         byte[] crcFileData = FileLoader.downloadBytes((byte) -114, crcURL, true);
         PacketBuffer packet = new PacketBuffer(crcFileData);

         int idx = 0;
         for (boolean checkEnd = !b; ; checkEnd = true) {
            if (checkEnd && idx >= 12)  {
               packet.readInt((byte) -70);
               // If verifyChecksum returns false an IOException is thrown and no cache file is
               // opened.
               if (!packet.verifyChecksum(-107)) {
                  throw new IOException("Invalid CRC in CRC check file");
               }

               try {
                  // check must keep (check + 34) / 37 nonzero, so values from -70 to 2 throw
                  // ArithmeticException here, which the outer handler wraps; -107 gives -73 / 37 =
                  // -1 and passes.
                  int dummy = 73 / ((check + 34) / 37);
                  // pending must be non-null here; its file handles are passed on once and then
                  // cleared, so a later call skips this block.
                  if (pending.dataFile != null) {
                     CacheFiles.dataCache = new CacheFile(pending.dataFile, 5200, 0);
                     DebugUtil.indexCache = new CacheFile(pending.indexFile, 6000, 0);
                     FontData.cacheArchive = new CacheArchive(0, CacheFiles.dataCache, DebugUtil.indexCache, 1000000);
                     pending.indexFile = null;
                     pending.dataFile = null;
                  }
               } catch (IOException ex) {
                  // If opening a cache fails, both cache references are set to null rather than
                  // leaving one of them set.
                  DebugUtil.indexCache = null;
                  CacheFiles.dataCache = null;
               }
               break;
            }

            ModeConfig.levels[idx] = packet.readInt((byte) -70);
            idx++;
         }
      } catch (RuntimeException ex) {
         throw Errors.wrapError(ex, "d.LA(" + (url != null ? "{...}" : "null") + ',' + check + ',' + (owner != null ? "{...}" : "null") + ')');
      }
   }

   ContentNode prev;
   ContentNode next;
   static Context pending;

   public ContentNode() {
   }

   static int unlinkCount;

   static int loadCount;
   static int separatorCount;
   static int imageCount;
}
