package com.obvavik.system;

import com.obvavik.base.generator.Cacheable;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorException;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.Output;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.db.DatabaseException;

import java.io.IOException;

/**
 * Generator to retrieve the version of the server.
 *
 */
@Output(types={OutputType.JSON, OutputType.XML})
public final class GetVersion implements Generator, Cacheable {

  // Cacheable  ---------------------------------------------------------------------------------

  /**
   * {@inheritDoc}
   *
   * <p>Returns the version as the ETag.
   */
  @Override
  public String getETag(GeneratorRequest req)
      throws GeneratorException, DatabaseException, IOException {
    // The version comes from the package manifest, so it is null when the manifest has no
    // implementation version.
    return Package.getPackage("com.obvavik").getImplementationVersion();
  }

  // Generator  ---------------------------------------------------------------------------------

  /**
   * {@inheritDoc}
   *
   * @throws IOException if any error occurs while processing the output
   */
  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    final String version = Package.getPackage("com.obvavik").getImplementationVersion();

    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("version");
    if (version != null) {
      int major = getMajor(version);
      int build = getBuild(version);
      out.field("major", major);
      out.field("build", build);
      out.field("string", version);
    } else {
      // The major and build are reported as -1 when no version is known, the same value a parse
      // failure gives.
      out.field("major", -1L);
      out.field("build", -1L);
      out.field("string", "unknown");
    }
    out.endObject();
    out.flush();
  }

  /**
   * @param version the version number as a string.
   *
   * @return the major version number. for example: 4.02.02 = 4
   */
  private static int getMajor(String version) {
    // getMajor: for "4.02.02" the text before the first dot is "4"; without a dot the whole string
    // is parsed.
    int dot = version.indexOf('.');
    try {
      String major = dot > 0? version.substring(0, dot) : version;
      return Integer.parseInt(major);
    } catch (NumberFormatException ex) {
      return -1;
    }
  }

  /**
   * @param version the version number as a string.
   *
   * @return the build version number. for example: 4.02 = 2
   */
  private static int getBuild(String version) {
    int sep = version.indexOf('.');
    try {
      // For "5.9901-beta" this gives "9901"; a version such as "4.02.02" leaves "02.02", which
      // does not parse, so the result is -1.
      String build = sep > 0? version.substring(sep+1) : version;
      sep = build.indexOf('-');
      build = sep > 0? build.substring(0, sep) : build;
      return Integer.parseInt(build);
    } catch (NumberFormatException ex) {
      return -1;
    }
  }
}
