/*
 * Tests how kits are resolved from webapp paths and how their resources are found, backed up and
 * versioned. Each test gets its own temporary webapp folder, and files are written into it with
 * their relative path as content. The kits test checks only the mapping from paths to kits and
 * folder names. The files test checks lookup through a kit and down to the default kit. The
 * history test checks numbered backups of one template file.
 */
package com.obvavik.common.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class KitResourcesTest {

  /**
   * JUnit creates a new temporary directory for each test and deletes it afterwards, so tests
   * never see each other's files.
   */
  @TempDir
  Path webapp;

  private File write(String path) throws IOException {
    Path p = this.webapp.resolve(path);
    Files.createDirectories(p.getParent());
    Files.writeString(p, path);
    return p.toFile();
  }

  @Test
  public void kits() {
    Kit kit = KitFactory.forLocation("/WEB-INF/config/template/acme.mobile/psml/a.xml");
    assertEquals("acme", kit.owner());
    assertEquals("mobile", kit.perspective());
    assertEquals("acme.mobile", kit.id());
    assertFalse(kit.isStandard());
    // Paths outside the template config give the default kit, and a kit name containing ".." gives
    // null instead of a kit.
    assertEquals(Kit.DEFAULT, KitFactory.forLocation("/weborganic/layout/a.css"));
    assertEquals(Kit.DEFAULT, KitFactory.getKit("default", "standard"));
    assertNull(KitFactory.getKit("../x"));
    // Template folders of custom kits sit under /WEB-INF/config/template, but the default kit's
    // sits under /WEB-INF/template; web folders sit under /woconfig, yet any perspective of the
    // default kit maps to /weborganic.
    assertEquals("/WEB-INF/config/template/acme.mobile", KitResources.Zone.TEMPLATE.folder(kit));
    assertEquals("/woconfig/acme.mobile", KitResources.Zone.WEB.folder(kit));
    assertEquals("/WEB-INF/template/default", KitResources.Zone.TEMPLATE.folder(Kit.DEFAULT));
    assertEquals(new Kit("acme"), KitResources.forLocation("/WEB-INF/config/template/acme/psml/a.xml"));
    assertEquals("/weborganic", KitResources.Zone.WEB.folder(new Kit("default", "mobile")));
    // The chain of acme.mobile has the standard acme kit second and the default kit last.
    List<Kit> chain = KitFactory.getChain(kit);
    assertEquals(new Kit("acme"), chain.get(1));
    assertEquals(Kit.DEFAULT, chain.get(chain.size() - 1));
  }

  @Test
  public void files() throws IOException {
    File webapp = this.webapp.toFile();
    // acme's own a.xml must win over the default a.xml written below, while b.xml exists only in
    // the default kit.
    File own = write("WEB-INF/config/template/acme/psml/a.xml");
    File def = write("WEB-INF/template/default/psml/b.xml");
    write("WEB-INF/template/default/psml/a.xml");
    // Files of other perspectives or other owners must not be found for, or counted as
    // perspectives of, the standard acme kit.
    write("WEB-INF/config/template/acme.mobile/psml/c.xml");
    write("WEB-INF/config/template/acme.print/x.txt");
    write("WEB-INF/config/template/other.tablet/x.txt");
    KitResources resources = new KitResources(new Kit("acme"), webapp);
    assertEquals(own, resources.findFile("psml/a.xml"));
    assertEquals(def, resources.findFile("psml/b.xml"));
    assertNull(resources.findFile("psml/c.xml"));
    // The owner directory is the acme kit folder, two levels above psml/a.xml.
    assertEquals(own.getParentFile().getParentFile(), resources.getOwnerDirectory());
    // True for a.xml, which the default kit also has, and false for z.xml, which exists in neither
    // kit.
    assertTrue(resources.overridesDefault("/WEB-INF/config/template/acme/psml/a.xml"));
    assertFalse(resources.overridesDefault("/WEB-INF/config/template/acme/psml/z.xml"));
    assertEquals(Set.of("mobile", "print"), KitResources.getPerspectives("acme", webapp));
    assertTrue(KitResources.getPerspectives("none", webapp).isEmpty());
    // perspectives fall back on the standard kit
    assertEquals(own, KitResources.findFile(new Kit("acme", "mobile"), webapp, "psml/a.xml"));
    // A relative path that climbs out of the webapp gives null rather than a file.
    assertNull(Locations.toFile(webapp, "../outside.txt"));
  }

  @Test
  public void history() throws IOException {
    File webapp = this.webapp.toFile();
    File f = write("WEB-INF/config/template/acme/psml/a.xml");
    KitHistory history = new KitHistory(new KitResources(new Kit("acme"), webapp));
    // The first backup is addressed by zone and relative path and saves the unchanged file as
    // revision r0.
    assertTrue(history.backup(KitResources.Zone.TEMPLATE, "psml/a.xml"));
    Files.writeString(f.toPath(), "changed");
    // The second backup is addressed by full webapp path and saves the changed content as r1;
    // getHistory lists r0 before r1.
    assertTrue(history.backup("/WEB-INF/config/template/acme/psml/a.xml"));
    List<File> revisions = history.getHistory("/WEB-INF/config/template/acme/psml/a.xml");
    assertEquals(List.of("a.xml.r0", "a.xml.r1"), revisions.stream().map(File::getName).toList());
    assertEquals("changed", Files.readString(revisions.get(1).toPath()));
  }
}
