/*
 * Keeps a circular doubly linked list of ContentNode objects around a sentinel head, with a cursor
 * for walking it, alongside static text and delay helpers. addLast and insertAfter splice a node
 * in after unlinking it from any list it is still in. firstNode sets the cursor and nextNode
 * advances it, so a walk must begin with firstNode. Each method bumps its own static counter and
 * rethrows any RuntimeException through Errors.wrapError with its arguments.
 */
import java.awt.image.ImageConsumer;

final class NodeList {
   /**
    * Next node that nextNode hands out; null before firstNode is called and after a walk ends.
    */
   private ContentNode cursor;
   /**
    * Sentinel that is never returned; an empty list is the head linked to itself both ways.
    */
   ContentNode head = new ContentNode();
   static int sleepCount;
   static String[] messages = new String[]{"Please enter the number of items to withdraw", "and press enter"};
   static String[] prompts = new String[]{"Type the number of items to sell and press enter"};
   static int nextCount;
   static int insertCount;
   static int filterCount;
   static int firstCount;
   static int addCount;
   static ImageConsumer imageConsumer;

   static final void sleep(int check, long delay) {
      try {
         ++sleepCount;
         // Any nonzero check clears messages.
         if(check != 0) {
            messages = null;
         }

         // ~delay < -1 holds only for delay > 0, so zero or negative delays skip sleeping.
         if(~delay < -1L) {
            // ~(delay % 10) == -1 means delay is a multiple of 10, which is split into two calls:
            // 20 becomes 19 then 1.
            if(~(delay % 10L) == -1L) {
               PacketStream.sleepMillis((byte)-92, delay + -1L);
               PacketStream.sleepMillis((byte)-92, 1L);
            } else {
               PacketStream.sleepMillis((byte)-92, delay);
            }
         }

      } catch (RuntimeException ex) {
         throw Errors.wrapError(ex, "oa.A(" + check + ',' + delay + ')');
      }
   }

   final void addLast(byte check, ContentNode node) {
      try {
         ++addCount;
         // A node still linked elsewhere is unlinked first, so its old neighbours stop pointing at
         // it.
         if(node.next != null) {
            node.unlink(true);
         }

         // Placing node between head.prev and head appends it at the tail.
         node.prev = this.head.prev;
         node.next = this.head;
         // filterText with a null text only bumps filterCount.
         if(check < 40) {
            filterText(null, -41);
         }

         node.next.prev = node;
         node.prev.next = node;
      } catch (RuntimeException ex) {
         throw Errors.wrapError(ex, "oa.D(" + check + ',' + (node != null?"{...}":"null") + ')');
      }
   }

   static final void insertAfter(int check, ContentNode anchor, ContentNode node) {
      try {
         ++insertCount;
         if(node.next != null) {
            node.unlink(true);
         }

         // Only a check below -5 links node after anchor; any other check leaves it unlinked.
         if(check < -5) {
            node.next = anchor.next;
            node.prev = anchor;
            node.next.prev = node;
            node.prev.next = node;
         }

      } catch (RuntimeException ex) {
         throw Errors.wrapError(ex, "oa.C(" + check + ',' + (anchor != null?"{...}":"null") + ',' + (node != null?"{...}":"null") + ')');
      }
   }

   final ContentNode nextNode(byte check) {
      try {
         ++nextCount;
         ContentNode node = this.cursor;
         // Throws ArithmeticException, wrapped below, when (-4 - check) / 35 is zero, which is
         // check from -38 to 30.
         if(47 % ((-4 - check) / 35) != 0) {
            ;
         }

         // On reaching the sentinel the cursor is cleared, so calling again without firstNode
         // dereferences null and throws.
         if(this.head == node) {
            this.cursor = null;
            return null;
         } else {
            // Walking prev links from head.prev visits nodes from the last one appended back to
            // the first.
            this.cursor = node.prev;
            return node;
         }
      } catch (RuntimeException ex) {
         throw Errors.wrapError(ex, "oa.E(" + check + ')');
      }
   }

   final ContentNode firstNode(byte check) {
      try {
         if(check > -63) {
            filterText(null, -87);
         }

         ++firstCount;
         ContentNode node = this.head.prev;
         if(node == this.head) {
            this.cursor = null;
            return null;
         } else {
            this.cursor = node.prev;
            return node;
         }
      } catch (RuntimeException ex) {
         throw Errors.wrapError(ex, "oa.F(" + check + ')');
      }
   }

   public NodeList() {
      try {
         this.head.next = this.head;
         this.head.prev = this.head;
      } catch (RuntimeException ex) {
         throw Errors.wrapError(ex, "oa.<init>(" + ')');
      }
   }

   // Trims separators from both ends and keeps the valid, converted characters (1 to 12 of them).
   static final String filterText(String text, int check) {
      boolean altFlow = client.flowFlag;

      try {
         ++filterCount;
         // A null text returns before prompts can be cleared.
         if(text == null) {
            return null;
         } else {
            int start = 0;
            int end = text.length();
            if(altFlow) {
               ++start;
            }

            while(end > start && ContentNode.isSeparator(117, text.charAt(start))) {
               ++start;
            }

            if(altFlow && end > start) {
               --end;
            }

            while(start < end && ContentNode.isSeparator(126, text.charAt(end - 1))) {
               --end;
            }

            // Any check other than 28117 clears prompts.
            if(check != 28117) {
               prompts = null;
            }

            int length = end - start;
            // The 1 to 12 bound is tested on the trimmed span before filtering, so a 13-character
            // span is rejected outright, and a result can be shorter than its span.
            if(length >= 1 && 12 >= length) {
               StringBuffer buffer = new StringBuffer(length);

               int index = start;
               boolean skipCheck = altFlow;
               while(skipCheck || index < end) {
                  skipCheck = false;
                  char c = text.charAt(index);
                  if(GameFrame.isAllowedChar(c, 0)) {
                     char converted = AudioOutput.toAsciiChar((byte)-106, c);
                     if(converted != 0) {
                        buffer.append(converted);
                     }
                  }

                  ++index;
               }

               // A span whose characters are all rejected gives null, never an empty string.
               if(buffer.length() == 0) {
                  return null;
               } else {
                  return buffer.toString();
               }
            } else {
               return null;
            }
         }
      } catch (RuntimeException ex) {
         throw Errors.wrapError(ex, "oa.B(" + (text != null?"{...}":"null") + ',' + check + ')');
      }
   }
}
