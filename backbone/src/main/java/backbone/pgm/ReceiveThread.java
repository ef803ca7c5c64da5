package backbone.pgm;

/**
 * This running thread constantly monitors the event queue for events to dispatch to the user's PGMReceiver.
 */
public final class ReceiveThread extends Thread
{
   /**
    * The client's PGM unit for monitoring relayed broadcast messages.
    */
   PGMReceiver receiver;


/**
 * If set to true then this thread stops.
 */
   private volatile boolean done = false;



   /**
    * Accepts a PGMReceiver object to stipulate the PGM construct under which the thread is eligible to operate.
    */
   public ReceiveThread( PGMReceiver receiver )
   {
      this.receiver = receiver;
   }


   /**
    * This method shuts down the infinite loop that processes the incoming events.
    */
   public void finish( )
   {
      done = true;
   }


   /**
    * This callback method fires when the user starts the thread for PGM.
    */
   public void run( )
   {
      ReceiverEvent event = new ReceiverEvent( );
      // One event and one 16384-byte buffer are reused for every event, so a dataReceived override
      // must copy any bytes it keeps after returning.
      event.buffer = new byte[16384];

      // done is checked only between events, so finish takes effect once the current doNextEvent
      // returns.
      while( !done )
      {
         receiver.doNextEvent( event );
      }
   }
}
