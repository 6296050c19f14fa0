package com.obvavik.base.changes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Changes reported within a batch reach a registered listener with that batch.
 */
public final class ChangesManagerTest {

  @Test
  public void batchReachesListener() {
    List<String> calls = new ArrayList<>();
    List<Object> batches = new ArrayList<>();
    ChangesListener listener = (ChangesListener) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] { ChangesListener.class }, (proxy, method, args) -> {
          if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
          calls.add(method.getName());
          batches.add(args[1]);
          return null;
        });
    ChangesManager.registerListener(listener);
    ChangesManager changes = ChangesManager.getInstance();

    changes.startBatch(null, "Delete folder");
    changes.deleteDocument(null, "Delete folder", 12L, "doc12", "/ps/acme/a.psml", Collections.emptyList());
    changes.completeBatch(null, "Delete folder");
    changes.deleteGroup(null, 3L, "acme");

    assertEquals(List.of("startBatch", "deleteDocument", "completeBatch", "deleteGroup"), calls);
    ChangesBatch batch = (ChangesBatch) batches.get(0);
    assertEquals("Delete folder", batch.getBatchName());
    assertSame(batch, batches.get(1));
    assertSame(batch, batches.get(2));
    assertNull(batches.get(3));
  }

}
