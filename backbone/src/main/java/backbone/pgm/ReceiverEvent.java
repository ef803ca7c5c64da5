package backbone.pgm;

/**
 * Holds one event fetched from the native receiver queue.
 */
class ReceiverEvent
{
   /**
    * 0 = a message has been delivered to peer; 1 = a Nak has failed for sequence number sqn; 2 = the corresponding peer has
    * been destroyed.
    */
   int type;

   /**
    * If type field is 0 then the contents of the data received.
    */
   byte[] buffer;

   /**
    * If type field is 0 then the .data's size in bytes. Otherwise 0.
    */
   int length;

   /**
    * The sequence number for when it is delievered, or if the Nak has failed.
    */
   int sequenceNumber;
}
