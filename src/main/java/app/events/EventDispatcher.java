/*
 * Turns SDK-side enum values into the public sdk types and hands each event to the listeners
 * registered for it, one executor task per listener. Six lists hold listeners by role, and each
 * event goes to exactly one list. Card events other than notifyCardAdded first look up the
 * reported card among the MobileSdk's stored cards and convert that stored instance into a
 * FileRecord. Exceptions raised inside each dispatch loop are caught and discarded, so a failing
 * submission or listener does not reach the caller. Listeners are added and removed through the
 * add methods, removeListener and reset.
 */
package app.events;

import core.MobileSdk;

import listener.AuthListener;
import listener.CardListener;
import listener.CardDataListener;
import listener.ErrorListener;
import listener.EventListener;
import listener.KeyListener;
import listener.LegacyCardListener;
import listener.LegacyReaderListener;
import listener.ReaderListener;

import common.Response;

import model.AccessMode;
import model.DataCallback;
import model.HardwareStatus;
import model.OperationCallback;

import mapping.CardConverter;
import mapping.ResultFactory;

import data.Card;
import data.CardEvent;

import sdk.CardData;
import sdk.FileRecord;
import sdk.IdType;
import sdk.KeyFormat;
import sdk.NfcState;
import sdk.ResultCode;
import sdk.TransportType;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Fans SDK events out to bounded, de-duplicated listener lists. Each listener call runs as a task
 * on a shared thread pool. Most notifications return without waiting; notifyMobileAppIdStatus and
 * notifyProjectIdStatus wait for each listener in turn.
 */
public class EventDispatcher {
   /**
    * Only read by notifyCardRead, notifyCardData, notifyCardFinished and notifyCardUpdated, which
    * call listStoredCards on it to locate the reported card.
    */
   private MobileSdk store;
   /**
    * Typed as AuthListener, but every delivery casts each entry to CardDataListener or
    * LegacyCardListener.
    */
   private LinkedList<AuthListener> cardListeners;
   /**
    * Typed as AuthListener; deliveries cast entries to ReaderListener or LegacyReaderListener, and
    * notifyDetected skips anything that is not a ReaderListener.
    */
   private LinkedList<AuthListener> readerListeners;
   /**
    * Receives registration, unregistration and registration-status responses.
    */
   private LinkedList<CardListener> registrationListeners;
   /**
    * Receives card events, mobile transactions and hardware state changes.
    */
   private LinkedList<ErrorListener> transportListeners;
   /**
    * Receives the ready and synchronized notifications.
    */
   private LinkedList<EventListener> stateListeners;
   /**
    * Filled only through addAuthListener and read only by notifyResponse.
    */
   private LinkedList<KeyListener> keyListeners;
   /**
    * A cached pool starts threads on demand and reuses idle ones, so tasks for different listeners
    * or successive events may run at the same time and in any order.
    */
   private ExecutorService executor;

   /**
    * All lists start empty and the pool is created once, then shared by every notify method for
    * the life of the dispatcher.
    */
   public EventDispatcher(MobileSdk store)
   {
      this.store = store;
      this.cardListeners = new LinkedList<>();
      this.readerListeners = new LinkedList<>();
      this.registrationListeners = new LinkedList<>();
      this.transportListeners = new LinkedList<>();
      this.stateListeners = new LinkedList<>();
      this.keyListeners = new LinkedList<>();
      this.executor = Executors.newCachedThreadPool();
   }

   /**
    * Only PLAIN and ENCRYPTED_MACED_FILE_KEYS have a counterpart; any other value yields null, and
    * that null is passed on to listeners as the key format.
    */
   private KeyFormat toKeyType(final DataCallback keyType)
   {
      switch (keyType)
      {
         case PLAIN:
            return KeyFormat.PLAIN;
         case ENCRYPTED_MACED_FILE_KEYS:
            return KeyFormat.ENCRYPTED_MACED_FILE_KEYS;
      }

      return null;
   }

   /**
    * Anything other than ProjectIdMode, including an unmatched constant, is reported as
    * LC_MOBILE_APP_ID.
    */
   private IdType toIdMode(final AccessMode mode)
   {
      switch (mode)
      {
         case ProjectIdMode:
            return IdType.LC_PROJECT_ID;
         case MobileAppIdMode:
            return IdType.LC_MOBILE_APP_ID;
      }

      return IdType.LC_MOBILE_APP_ID;
   }

   /**
    * BLE maps to BLE and HCE to NFC_HCE; every other value yields null, which listeners then
    * receive as the transport.
    */
   private TransportType toTransport(final OperationCallback type)
   {
      switch (type)
      {
         case BLE:
            return TransportType.BLE;
         case HCE:
            return TransportType.NFC_HCE;
      }

      return null;
   }

   /**
    * Each listed status has a direct counterpart; any other constant falls to the default and
    * becomes UNKNOWN.
    */
   private NfcState toHardwareState(final HardwareStatus state)
   {
      switch (state)
      {
         case NOT_HW_ENABLED:
            return NfcState.NOT_HARDWARE_ENABLED;
         case HW_ENABLED:
            return NfcState.HARDWARE_ENABLED;
         case NOT_SUPPORTED:
            return NfcState.NOT_SUPPORTED;
         case ACTIVATED:
            return NfcState.ACTIVATED;
         case DEACTIVATED:
            return NfcState.DEACTIVATED;
         default:
            return NfcState.UNKNOWN;
      }
   }

   /**
    * Null and already-present listeners (by equals) are ignored, so each listener is held at most
    * once.
    */
   public void addCardListener(final AuthListener listener)
   {
      if (listener == null)
      {
         return;
      }

      if (cardListeners.contains(listener))
      {
         return;
      }

      // Trace: with 51 entries, size() > 50 holds, remove() drops the oldest head entry and add()
      // brings the list back to 51; with 50 entries nothing is removed and the list grows to 51.
      // The list therefore never holds more than 51.
      if (cardListeners.size() > 50)
      {
         cardListeners.remove();
      }
      cardListeners.add(listener);
   }

   /**
    * Same null, duplicate and oldest-first eviction rules as addCardListener, applied to the
    * reader list.
    */
   public void addReaderListener(final AuthListener listener)
   {
      if (listener == null)
      {
         return;
      }

      if (readerListeners.contains(listener))
      {
         return;
      }

      if (readerListeners.size() > 50)
      {
         readerListeners.remove();
      }
      readerListeners.add(listener);
   }

   /**
    * Tells each state listener that synchronization finished, without waiting for any of them.
    */
   public void notifySynchronized(final Response result)
   {
      if (stateListeners.isEmpty())
      {
         return;
      }

      // A successful result maps to OK, any other to SYNCHRONIZE_FAILED; the response is built
      // once and the same object is shared by all tasks.
      final sdk.Response response = ResultFactory.createResponse(result.isSuccess() ? ResultCode.OK : ResultCode.SYNCHRONIZE_FAILED, result);
      // If submit throws, for example when the pool rejects a task, the loop ends there and
      // listeners later in the list are not notified.
      try
      {
         for (final EventListener listener : stateListeners)
         {
            // The returned Future is discarded, so an exception thrown by the listener is never
            // observed.
            executor.submit(new Callable<Void>() {
               public Void call()
               {
                  listener.onSynchronized(response);
                  return null;
               }
            });
         }
      }
      catch (final Exception ex)
      { }
   }

   /**
    * Notifies registration listeners of an unregistration result, mapping failure to
    * UNREGISTER_FAILED.
    */
   public void notifyUnregistered(final Response result)
   {
      if (registrationListeners.isEmpty())
      {
         return;
      }

      final sdk.Response response = ResultFactory.createResponse(result.isSuccess() ? ResultCode.OK : ResultCode.UNREGISTER_FAILED, result);
      try
      {
         for (final CardListener listener : registrationListeners)
         {
            executor.submit(new Callable<Void>() {
               public Void call()
               {
                  listener.onUnregistered(response);
                  return null;
               }
            });
         }
      }
      catch (final Exception ex)
      { }
   }

   /**
    * Only the lists are cleared; tasks already submitted hold their own listener reference and
    * still run afterwards.
    */
   public void reset()
   {
      cardListeners.clear();
      readerListeners.clear();
      registrationListeners.clear();
      transportListeners.clear();
      stateListeners.clear();
      keyListeners.clear();
   }

   /**
    * Reports a detection with its count to ReaderListener entries only.
    */
   public void notifyDetected(final int count, final OperationCallback transport)
   {
      if (readerListeners.isEmpty())
      {
         return;
      }
      // The transport is converted once, before the loop, and the same value is captured by every
      // task.
      final TransportType transportType = toTransport(transport);

      try
      {
         for (final AuthListener readerListener : readerListeners)
         {
            // Only a ReaderListener hears detections; a legacy reader is skipped.
            if (!(readerListener instanceof ReaderListener))
            {
               continue;
            }
            final ReaderListener listener = (ReaderListener)readerListener;
            executor.submit(new Callable<Void>() {
               public Void call()
               {
                  listener.onDetected(count, transportType);
                  return null;
               }
            });
         }
      }
      catch (final Exception ex)
      { }
   }

   /**
    * Reports the status under LC_MOBILE_APP_ID; notifyProjectIdStatus sends the same callback
    * with LC_PROJECT_ID.
    */
   public void notifyMobileAppIdStatus(final long samId, final int status, final OperationCallback transport)
   {
      // With no reader listeners, nothing is converted and nothing is submitted.
      if (readerListeners.isEmpty())
      {
         return;
      }
      final TransportType transportType = toTransport(transport);

      // An InterruptedException from get() is not an ExecutionException, so it reaches the outer
      // catch and ends the loop for the remaining readers.
      try
      {
         // get() rethrows a listener's exception wrapped in an ExecutionException, which is
         // dropped, so later readers are still notified.
         for (final AuthListener reader : readerListeners)
         {
            // Waits for each listener before notifying the next one
            final Future<Void> task = executor.submit(new Callable<Void>() {
               public Void call()
               {
                  if (reader instanceof ReaderListener)
                  {
                     final ReaderListener listener = (ReaderListener) reader;
                     listener.onIdStatus(samId, IdType.LC_MOBILE_APP_ID, status, transportType);
                  }
                  else
                  {
                     // Any reader that is not a ReaderListener is cast to LegacyReaderListener; if
                     // that cast fails, the ClassCastException surfaces from get() as an
                     // ExecutionException and is dropped.
                     final LegacyReaderListener listener = (LegacyReaderListener) reader;
                     listener.onIdStatus(samId, IdType.LC_MOBILE_APP_ID, status, transportType);
                  }
                  return null;
               }
            });
            try
            {
               // Blocking here means the next reader's task is not submitted until this one
               // returns, so readers hear the status one after another in list order, and the
               // caller's thread waits for all of them.
               task.get();
            }
            catch (final ExecutionException ex)
            { }
         }
      }
      catch (final Exception ex)
      {
      }
   }

   /**
    * Sends a card event to transport listeners; the access mode picks the id type through
    * toIdMode, so an unmatched mode is reported as LC_MOBILE_APP_ID.
    */
   public void notifyCardEvent(final long samId, final AccessMode access, final OperationCallback transport)
   {
      if (transportListeners.isEmpty())
      {
         return;
      }
      final IdType idType = toIdMode(access);
      final TransportType transportType = toTransport(transport);

      try
      {
         for (final ErrorListener listener : transportListeners)
         {
            executor.submit(new Callable<Void>() {
               public Void call()
               {
                  listener.onCardEvent(samId, idType, transportType);
                  return null;
               }
            });
         }
      }
      catch (final Exception ex)
      { }
   }

   /**
    * Success maps to OK and failure to REGISTRATION_FAILED before each registration listener's
    * onRegistered is queued.
    */
   public void notifyRegistered(final Response result)
   {
      if (registrationListeners.isEmpty())
      {
         return;
      }

      final sdk.Response response = ResultFactory.createResponse(result.isSuccess() ? ResultCode.OK : ResultCode.REGISTRATION_FAILED, result);
      try
      {
         for (final CardListener listener : registrationListeners)
         {
            executor.submit(new Callable<Void>() {
               public Void call()
               {
                  listener.onRegistered(response);
                  return null;
               }
            });
         }
      }
      catch (final Exception ex)
      { }
   }

   /**
    * Both ReaderListener and legacy reader entries receive the key change; both converted values
    * are computed once and may be null for unmatched input.
    */
   public void notifyKeyChanged(final DataCallback type, final OperationCallback transport)
   {
      if (readerListeners.isEmpty())
      {
         return;
      }
      final TransportType transportType = toTransport(transport);
      final KeyFormat keyType = toKeyType(type);

      try
      {
         for (final AuthListener reader : readerListeners)
         {
            executor.submit(new Callable<Void>() {
               public Void call()
               {
                  if (reader instanceof ReaderListener)
                  {
                     final ReaderListener listener = (ReaderListener) reader;
                     listener.onKeyChanged(keyType, transportType);
                  }
                  else
                  {
                     final LegacyReaderListener listener = (LegacyReaderListener) reader;
                     listener.onKeyChanged(keyType, transportType);
                  }
                  return null;
               }
            });
         }
      }
      catch (final Exception ex)
      { }
   }

   /**
    * Converts transport and hardware status once, then queues onHardwareStateChanged for every
    * transport listener.
    */
   public void notifyHardwareState(final OperationCallback transport, final HardwareStatus state)
   {
      if (transportListeners.isEmpty())
      {
         return;
      }
      final TransportType transportType = toTransport(transport);
      final NfcState hardwareState = toHardwareState(state);

      try
      {
         for (final ErrorListener listener : transportListeners)
         {
            executor.submit(new Callable<Void>() {
               public Void call()
               {
                  listener.onHardwareStateChanged(transportType, hardwareState);
                  return null;
               }
            });
         }
      }
      catch (final Exception ex)
      { }
   }

   /**
    * Unlike the other card notifications, this converts the card it is given directly and does not
    * check that the store holds it.
    */
   public void notifyCardAdded(final Card card)
   {
      if (cardListeners.isEmpty())
      {
         return;
      }

      try
      {
         // The conversion sits inside the try, so if it throws, no listener is notified and the
         // caller sees nothing.
         final FileRecord record = CardConverter.toFileRecord(card);
         for (final AuthListener cardListener : cardListeners)
         {
            executor.submit(new Callable<Void>() {
               public Void call()
               {
                  // Anything that is not a CardDataListener is treated as a LegacyCardListener. A
                  // failed cast is confined to this task's discarded Future.
                  if (cardListener instanceof CardDataListener)
                  {
                     final CardDataListener listener = (CardDataListener) cardListener;
                     listener.onCardAdded(record);
                  }
                  else
                  {
                     final LegacyCardListener listener = (LegacyCardListener) cardListener;
                     listener.onCardAdded(record);
                  }
                  return null;
               }
            });
         }
      }
      catch (final Exception ex)
      { }
   }

   /**
    * Notifies card listeners that a stored card was read over the given transport.
    */
   public void notifyCardRead(final Card card, final OperationCallback transport, long cardSn, long samId)
   {
      if (cardListeners.isEmpty())
      {
         return;
      }

      try
      {
         // indexOf compares with equals, so the record is built from the stored instance that
         // matches, not necessarily the object passed in.
         final List<Card> cards = store.listStoredCards();
         int index = cards.indexOf(card);
         // A card that the store does not list produces no notification at all.
         if (index == -1)
         {
            return;
         }

         final FileRecord record = CardConverter.toFileRecord(cards.get(index));
         final TransportType transportType = toTransport(transport);
         for (final AuthListener cardListener : cardListeners)
         {
            executor.submit(new Callable<Void>() {
               public Void call()
               {
                  if (cardListener instanceof CardDataListener)
                  {
                     final CardDataListener listener = (CardDataListener)cardListener;
                     listener.onCardRead(record, transportType);
                  }
                  else
                  {
                     final LegacyCardListener listener = (LegacyCardListener)cardListener;
                     listener.onCardRead(record, transportType);
                  }
                  return null;
               }
            });
         }
      }
      catch (final Exception ex)
      { }
   }

   /**
    * Delivers decoded card file data to CardDataListener entries only, and only when the card is
    * stored and both conversions succeed.
    */
   public void notifyCardData(final CardEvent payload, final Card card, final OperationCallback transport, long cardSn, long samId)
   {
      if (cardListeners.isEmpty())
      {
         return;
      }

      try
      {
         final List<Card> cards = store.listStoredCards();
         int index = cards.indexOf(card);
         if (index == -1)
         {
            return;
         }

         final FileRecord record = CardConverter.toFileRecord(cards.get(index));
         // A null record or null data ends the method before any task is queued, so listeners
         // never receive nulls from these conversions.
         if (record == null)
         {
            return;
         }

         final CardData data = CardConverter.toCardData(payload);
         if (data == null)
         {
            return;
         }

         final TransportType transportType = toTransport(transport);
         // The explicit iterator walks the list the same way as the for-each loops elsewhere;
         // entries are not removed during the walk.
         Iterator<AuthListener> iterator = cardListeners.iterator();
         while (iterator.hasNext())
         {
            // Only a CardDataListener hears file data; a legacy card listener is skipped.
            final AuthListener cardListener = iterator.next();
            if (!(cardListener instanceof CardDataListener))
            {
               continue;
            }
            final CardDataListener listener = (CardDataListener)cardListener;
            executor.submit(new Callable<Void>() {
               public Void call()
               {
                  listener.onCardData(data, record, transportType);
                  return null;
               }
            });
         }
      }
      catch (final Exception ex)
      { }
   }

   /**
    * Passes a message to every reader, ReaderListener or legacy; the same byte array reference
    * goes to all tasks, so a listener that changes it affects the others.
    */
   public void notifyMessage(final byte[] message, final DataCallback type, final OperationCallback transport)
   {
      if (readerListeners.isEmpty())
      {
         return;
      }
      final TransportType transportType = toTransport(transport);
      final KeyFormat keyType = toKeyType(type);

      try
      {
         for (final AuthListener reader : readerListeners)
         {
            executor.submit(new Callable<Void>() {
               public Void call()
               {
                  if (reader instanceof ReaderListener)
                  {
                     final ReaderListener listener = (ReaderListener) reader;
                     listener.onMessage(message, keyType, transportType);
                  }
                  else
                  {
                     final LegacyReaderListener listener = (LegacyReaderListener) reader;
                     listener.onMessage(message, keyType, transportType);
                  }
                  return null;
               }
            });
         }
      }
      catch (final Exception ex)
      { }
   }

   /**
    * Returns false only when no key listener is registered; otherwise it returns true once the
    * loop ends, even if a submission failed partway.
    */
   public boolean notifyResponse(final byte[] response, final OperationCallback transport)
   {
      if (keyListeners.isEmpty())
      {
         return false;
      }
      final TransportType transportType = toTransport(transport);

      try
      {
         for (final KeyListener listener : keyListeners)
         {
            executor.submit(new Callable<Void>() {
               public Void call()
               {
                  listener.onResponse(response, transportType);
                  return null;
               }
            });
         }
      }
      catch (final Exception ex)
      { }

      return true;
   }

   /**
    * Calls onReady on each state listener in its own task and returns immediately.
    */
   public void notifyReady()
   {
      if (stateListeners.isEmpty())
      {
         return;
      }

      try
      {
         for (final EventListener listener : stateListeners)
         {
            executor.submit(new Callable<Void>() {
               public Void call()
               {
                  listener.onReady();
                  return null;
               }
            });
         }
      }
      catch (final Exception ex)
      { }
   }

   /**
    * Same shape as notifyMobileAppIdStatus but tagged LC_PROJECT_ID.
    */
   public void notifyProjectIdStatus(final long samId, final int status, final OperationCallback transport)
   {
      // Same flow as notifyMobileAppIdStatus, including the one-at-a-time waiting and the dropped
      // listener exceptions; only the id type differs.
      if (readerListeners.isEmpty())
      {
         return;
      }
      final TransportType transportType = toTransport(transport);

      try
      {
         // As in notifyMobileAppIdStatus, a failing listener's exception is dropped and the loop
         // goes on.
         for (final AuthListener reader : readerListeners)
         {
            // Waits for each listener before notifying the next one
            final Future<Void> task = executor.submit(new Callable<Void>() {
               public Void call()
               {
                  if (reader instanceof ReaderListener)
                  {
                     final ReaderListener listener = (ReaderListener) reader;
                     listener.onIdStatus(samId, IdType.LC_PROJECT_ID, status, transportType);
                  }
                  else
                  {
                     final LegacyReaderListener listener = (LegacyReaderListener) reader;
                     listener.onIdStatus(samId, IdType.LC_PROJECT_ID, status, transportType);
                  }
                  return null;
               }
            });
            try
            {
               // Waiting here keeps the project-id status delivered to readers in list order, one
               // at a time, and blocks the caller until every reader has returned.
               task.get();
            }
            catch (final ExecutionException ex)
            { }
         }
      }
      catch (final Exception ex)
      {
      }
   }

   /**
    * Mirrors notifyCardEvent but calls onMobileTransaction; the id type again comes from toIdMode.
    */
   public void notifyMobileTransaction(final long samId, final AccessMode access, final OperationCallback transport)
   {
      if (transportListeners.isEmpty())
      {
         return;
      }
      final IdType idType = toIdMode(access);
      final TransportType transportType = toTransport(transport);

      try
      {
         for (final ErrorListener listener : transportListeners)
         {
            executor.submit(new Callable<Void>() {
               public Void call()
               {
                  listener.onMobileTransaction(samId, idType, transportType);
                  return null;
               }
            });
         }
      }
      catch (final Exception ex)
      { }
   }

   /**
    * Checks every list, since one object can be held in several of them, for example the key list
    * and the card list. Removal matches by equals, and because the add methods reject duplicates
    * each list holds at most one match. A null argument matches nothing, because no list ever
    * stores null.
    */
   public void removeListener(final AuthListener listener)
   {
      if (cardListeners.contains(listener))
      {
         cardListeners.remove(listener);
      }

      if (readerListeners.contains(listener))
      {
         readerListeners.remove(listener);
      }

      if (registrationListeners.contains(listener))
      {
         registrationListeners.remove(listener);
      }

      if (transportListeners.contains(listener))
      {
         transportListeners.remove(listener);
      }

      if (stateListeners.contains(listener))
      {
         stateListeners.remove(listener);
      }

      if (keyListeners.contains(listener))
      {
         keyListeners.remove(listener);
      }
   }

   /**
    * Transport listeners follow the same rules: no null, no duplicates, oldest evicted once the
    * list holds more than 50.
    */
   public void addTransportListener(final ErrorListener listener)
   {
      if (listener == null)
      {
         return;
      }

      if (transportListeners.contains(listener))
      {
         return;
      }

      if (transportListeners.size() > 50)
      {
         transportListeners.remove();
      }
      transportListeners.add(listener);
   }

   /**
    * Registration listeners use the same null, duplicate and eviction rules as the other lists.
    */
   public void addRegistrationListener(final CardListener listener)
   {
      if (listener == null)
      {
         return;
      }

      if (registrationListeners.contains(listener))
      {
         return;
      }

      if (registrationListeners.size() > 50)
      {
         registrationListeners.remove();
      }
      registrationListeners.add(listener);
   }

   /**
    * State listeners use the same null, duplicate and eviction rules as the other lists.
    */
   public void addStateListener(final EventListener listener)
   {
      if (listener == null)
      {
         return;
      }

      if (stateListeners.contains(listener))
      {
         return;
      }

      if (stateListeners.size() > 50)
      {
         stateListeners.remove();
      }
      stateListeners.add(listener);
   }

   /**
    * Key listeners have their own list; any other kind of listener is ignored here.
    */
   public void addAuthListener(final AuthListener listener)
   {
      // A null argument fails the instanceof test, so it is rejected here without a separate null
      // check.
      if (!(listener instanceof KeyListener) || keyListeners.contains(listener))
      {
         return;
      }

      if (keyListeners.size() > 50)
      {
         keyListeners.remove();
      }
      keyListeners.add((KeyListener) listener);
   }

   /**
    * Failure maps to REGISTRATION_FAILED, the same code notifyRegistered uses; listeners tell the
    * two apart only by which callback runs.
    */
   public void notifyRegistrationStatus(final Response result)
   {
      if (registrationListeners.isEmpty())
      {
         return;
      }

      final sdk.Response response = ResultFactory.createResponse(result.isSuccess() ? ResultCode.OK : ResultCode.REGISTRATION_FAILED, result);
      try
      {
         for (final CardListener listener : registrationListeners)
         {
            executor.submit(new Callable<Void>() {
               public Void call()
               {
                  listener.onRegistrationStatus(response);
                  return null;
               }
            });
         }
      }
      catch (final Exception ex)
      { }
   }

   /**
    * Like notifyCardRead: finds the stored card, converts it, and sends onCardFinished to both
    * listener kinds.
    */
   public void notifyCardFinished(final Card card, final OperationCallback transport, long cardSn, long samId)
   {
      if (cardListeners.isEmpty())
      {
         return;
      }

      try
      {
         final List<Card> cards = store.listStoredCards();
         int index = cards.indexOf(card);
         if (index == -1)
         {
            return;
         }

         final FileRecord record = CardConverter.toFileRecord(cards.get(index));
         final TransportType transportType = toTransport(transport);
         for (final AuthListener cardListener : cardListeners)
         {
            executor.submit(new Callable<Void>() {
               public Void call()
               {
                  if (cardListener instanceof CardDataListener)
                  {
                     final CardDataListener listener = (CardDataListener)cardListener;
                     listener.onCardFinished(record, transportType);
                  }
                  else
                  {
                     final LegacyCardListener listener = (LegacyCardListener)cardListener;
                     listener.onCardFinished(record, transportType);
                  }
                  return null;
               }
            });
         }
      }
      catch (final Exception ex)
      { }
   }

   /**
    * Same checks as notifyCardData: a stored card, a non-null record and non-null data. It then
    * sends onCardUpdated only to CardDataListener entries.
    */
   public void notifyCardUpdated(final CardEvent payload, final Card card, final OperationCallback transport, long cardSn, long samId)
   {
      if (cardListeners.isEmpty())
      {
         return;
      }

      try
      {
         final List<Card> cards = store.listStoredCards();
         int index = cards.indexOf(card);
         if (index == -1)
         {
            return;
         }

         final FileRecord record = CardConverter.toFileRecord(cards.get(index));
         if (record == null)
         {
            return;
         }

         final CardData data = CardConverter.toCardData(payload);
         if (data == null)
         {
            return;
         }

         final TransportType transportType = toTransport(transport);
         Iterator<AuthListener> iterator = cardListeners.iterator();
         while (iterator.hasNext())
         {
            // As in notifyCardData, a legacy card listener is skipped.
            final AuthListener cardListener = iterator.next();
            if (!(cardListener instanceof CardDataListener))
            {
               continue;
            }
            final CardDataListener listener = (CardDataListener)cardListener;
            executor.submit(new Callable<Void>() {
               public Void call()
               {
                  listener.onCardUpdated(data, record, transportType);
                  return null;
               }
            });
         }
      }
      catch (final Exception ex)
      { }
   }
}
