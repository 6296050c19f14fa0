/*
 * Handles a synonym request for the owner directory of the requesting group. When a synonyms
 * parameter is sent, it parses and saves the list and then updates that template's indexes. In
 * every case it writes back the stored synonym file, and it requires both the request's group and
 * its database.
 */
package com.obvavik.search.flint;

import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.ConfigureProjectCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * Generator to save and retrieve the list of synonyms.
 *
 */
@Requires(group=true, database=true)
public final class SaveSynonyms implements Generator, SingleCheck {

  public @ContentPermission(AdminSystemCheck.class) PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Access depends on the right to configure the request's group project.
    return new ConfigureProjectCheck(req.getGroup());
  }

  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    String template = req.getGroup().getOwnerDirectory();
    Database db = req.getDatabase();
    // Get the parameter
    String synonyms = req.getParameter(StandardParameters.synonyms);
    if (synonyms != null) {
      Map<String, String> words = new HashMap<>();
      // Pairs are separated by "|", and each pair splits at ":" into a word and its synonyms. For
      // example, "car:auto|:x|bike|a:b:c" keeps car to auto and a to b: ":x" is dropped for its
      // empty word, "bike" for lacking a colon, and text after a second colon is ignored. A
      // repeated word keeps its last value.
      for (String synonym : synonyms.split("\\|")) {
        String[] parts = synonym.split(":");
        if (parts.length > 1 && !Strings.isEmpty(parts[0])) words.put(parts[0], parts[1]);
      }
      IndexAnalyzers.saveSynonyms(template, words);
      // And update the analyzer
      IndexMaster.getInstance().updateTemplateIndexes(template, db);
    }
    File synonymsFile = IndexAnalyzers.getSynonymFile(template);
    // Without a saved file, the response is an empty synonyms element.
    if (synonymsFile != null && synonymsFile.exists() && synonymsFile.isFile()) {
      try (FileInputStream in = new FileInputStream(synonymsFile)) {
        IOUtils.copy(in, res.getPrinter());
      }
    } else {
      res.getXMLWriter().emptyElement("synonyms");
    }
  }
}
