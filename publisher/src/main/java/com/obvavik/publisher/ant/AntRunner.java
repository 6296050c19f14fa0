package com.obvavik.publisher.ant;

import com.obvavik.publisher.exceptions.BuildCancelledException;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

/**
 * Runs targets of an Ant build file.
 */
public final class AntRunner {

  private Project project = new Project();

  public AntRunner() {}

  /**
   * Add an obvavik build listener to Ant.
   *
   * @param listener The ObvaVik listener.
   */
  public void addListener(BuildListener listener) {
    this.project.addBuildListener(listener);
  }

  /**
   * Loads a build script into Ant.
   *
   * @param buildFile The Ant build file - default is "build.xml".
   * @param baseDir The build base dir.
   * @param inputs Input params.
   *
   * @throws BuildException
   */
  public void init(String buildFile, String baseDir, Map<String,String> inputs) throws BuildException {
    // The project must be initialised before the base directory and build file are applied.
    this.project.init();

    File buildfile = new File(buildFile == null ? "build.xml" : buildFile);
    if (!buildfile.exists() || !buildfile.isFile())
      throw new BuildException("Configuration file " + buildfile + " is invalid.");

    // Set the basedir
    String dir = baseDir;
    // Without a given base dir the build file's folder is used, as a canonical path when it can be
    // resolved and an absolute one otherwise.
    if (dir == null) {
      try {
        dir = buildfile.getAbsoluteFile().getParentFile().getCanonicalPath();
      } catch (IOException e) {
        dir = buildfile.getAbsoluteFile().getParentFile().getAbsolutePath();
      }
    }

    try {
      this.project.setBasedir(dir);
    } catch (BuildException e) {
      throw new BuildException("The given basedir doesn't exist, or isn't a directory.", e);
    }

    // Configure Ant
    try {
      ProjectHelper.configureProject(this.project, buildfile);
    } catch (BuildException e) {
      throw new BuildException("Configuration file " + buildfile + " cannot be read: " + e.getMessage(), e);
    }

    // Get the working dir and delete it if it exists
    String workingFolder = this.project.getProperty("ps-working");
    if (workingFolder != null) {

      File working = new File(workingFolder);

      // Clear the work folder
      if (working.exists()) {
        try {
          // The working folder is emptied each time so files from an earlier run do not reach this
          // one.
          FileUtils.deleteDirectory(working);
        } catch (IOException ex) {
          this.project.log("Failed to delete working folder: "+ex.getMessage(), Project.MSG_WARN);
        }
      }

      // Create the folder
      working.mkdirs();
      // A failure to create the folder is only logged; the build still goes on.
      if (!working.exists())
        this.project.log("Failed to create working folder", Project.MSG_WARN);
    } else {
      this.project.log("Working folder not found!", Project.MSG_WARN);
    }
  }

  /**
   * Set properties in the Ant project.
   *
   * @param properties The properties to set.
   * @param overridable Whether the build file may override the properties.
   */
  public void setProperties(Map<String, String> properties, boolean overridable) {
    if (properties == null) return;
    Iterator<String> iter = properties.keySet().iterator();
    while (iter.hasNext()) {
      String propertyName = iter.next();
      String propertyValue = properties.get(propertyName);

      // Only set input params in the "ps-*" namespace
      if (!propertyName.startsWith("ps-")) continue;
      if (propertyName.startsWith("ps-param-"))
        propertyName = propertyName.replaceFirst("ps-param-", "ps.param.");

      // User properties cannot be overridden by the build file, while plain properties can be.
      if (overridable)
        this.project.setProperty(propertyName, propertyValue);
      else
        this.project.setUserProperty(propertyName, propertyValue);
    }
  }

  /**
   * Runs an Ant target.
   *
   * @param target
   * @throws BuildCancelledException
   * @throws BuildException
   */
  public void runTarget(String target) throws BuildCancelledException, BuildException {
    try {
      // A null target runs the build file's default target.
      this.project.executeTarget(target == null? this.project.getDefaultTarget() : target);
    } catch (ThreadDeath cancelled) {
      // !!! This is thrown by Thread.stop()
      throw new BuildCancelledException();
    } catch (BuildCancelledException cancelled) {
      throw cancelled;
    } catch (BuildException ex) {
      // Ant may wrap the stop signal in a BuildException whose message is only the class name,
      // which is also read as a cancellation.
      if ("java.lang.ThreadDeath".equals(ex.getMessage())) throw new BuildCancelledException();
      throw ex;
    } catch (Throwable ex) {
      // Any other throwable whose cause is ThreadDeath is also treated as a cancellation.
      if (ex.getCause() instanceof ThreadDeath) throw new BuildCancelledException();
      throw new BuildException("Unknown error", ex);
    }
  }

  public void destroy() {
    // After this the runner cannot be used again; any further call throws a NullPointerException.
    this.project = null;
  }

}
