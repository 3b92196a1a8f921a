/*
 * Wraps each APIClientListener callback so that subclasses implement the safe* variants, and each
 * of those runs while a shared read lock is held. abandon() takes the write lock, so it blocks
 * until every delivery already inside a safe* method has returned, and only then sets the
 * abandoned flag. Read locks are shared, so several deliveries may run at the same time.
 */
package com.belnovel.mobile;

import com.belnovel.mobile.record.Record;

import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * ConcurrentAPIClientListener
 * <p/>
 * Listener for APIClient actions that delivers each response while holding a read lock,
 * so that abandoning the listener waits for any response currently being delivered.
 */
abstract class ConcurrentAPIClientListener implements APIClientListener
{
    /**
     * The read side is held during each response delivery, and the write side only inside
     * abandon().
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Set only to true and never reset; isAbandoned() reads it without taking the lock.
     */
    private boolean abandoned = false;

    public void abandon()
    {
        lock.writeLock()
            .lock();
        // Written while the write lock is held, so no delivery is in progress when the flag
        // changes.
        abandoned = true;
        lock.writeLock()
            .unlock();
    }

    public boolean isAbandoned()
    {
        return abandoned;
    }

    protected abstract void safeMultiRecordResponse(List<Record> successfulRecords, List<ServerResponse> unsuccessfulRecords);

    protected abstract void safeRecordResponse(Record record, ServerResponse serverResponse);

    protected abstract void safeDeleteRecordResponse(ServerResponse serverResponse);

    @Override
    public void multiRecordResponse(List<Record> successfulRecords, List<ServerResponse> unsuccessfulRecords)
    {
        try
        {
            lock.readLock()
                .lock();
            safeMultiRecordResponse(successfulRecords, unsuccessfulRecords);
        }
        finally
        {
            lock.readLock()
                .unlock();
        }
    }

    @Override
    public void recordResponse(Record record, ServerResponse serverResponse)
    {
        try
        {
            lock.readLock()
                .lock();
            safeRecordResponse(record, serverResponse);
        }
        finally
        {
            lock.readLock()
                .unlock();
        }
    }

    @Override
    public void deleteRecordResponse(ServerResponse serverResponse)
    {
        try
        {
            lock.readLock()
                .lock();
            safeDeleteRecordResponse(serverResponse);
        }
        finally
        {
            lock.readLock()
                .unlock();
        }
    }
}
