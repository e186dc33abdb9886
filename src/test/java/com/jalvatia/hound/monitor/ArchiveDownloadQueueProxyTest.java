package com.jalvatia.hound.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArchiveDownloadQueueProxyTest {

    @Test
    public void proxyCallsReachTheStubThroughTransact() throws Exception {
        final List<String> queue = new ArrayList<String>();
        ArchiveDownloadQueueStub stub = new ArchiveDownloadQueueStub() {
            @Override
            public void addToDownloadQueue(String taskId) {
                queue.add(taskId);
            }

            @Override
            public boolean isAddedToDownloadQueue(String taskId) {
                return queue.contains(taskId);
            }

            @Override
            public int getSize() {
                return queue.size();
            }
        };
        assertSame(stub, ArchiveDownloadQueueStub.asInterface(stub));

        // The proxy is what a binder of another process is wrapped in.
        IArchiveDownloadQueue proxy = new ArchiveDownloadQueueProxy(stub);
        proxy.addToDownloadQueue("http://h/a.apk");
        proxy.addToDownloadQueue("http://h/b.apk");
        assertTrue(proxy.isAddedToDownloadQueue("http://h/b.apk"));
        assertFalse(proxy.isAddedToDownloadQueue("http://h/c.apk"));
        assertEquals(2, proxy.getSize());
        assertEquals("http://h/a.apk", queue.get(0));
    }
}
