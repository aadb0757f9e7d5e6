/*
 * Persists each profile variable and its value as its own JSON file ending in .var in one
 * directory, and exposes them as a ProfileVariableStore. The store is built lazily on the first
 * read of variables: every .var file is parsed and defined in it, and only then a listener is
 * attached. From then on, value changes, renames and removals are written back to disk or delete
 * files. The files map ties each loaded or saved variable to its file, and save, rename and delete
 * all consult it.
 */
package com.dalrovia.droidcontrol.schedule.rules

import app.profile.variable.ProfileVariable
import app.profile.variable.ProfileVariableStore
import com.dalrovia.util.fileio.FileUtils
import com.dalrovia.util.fileio.StreamUtils
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.LinkedHashMap
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject
import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger("ProfileVariablesStore")

class ProfileVariablesStore(private val profileVariablesDir: File) : ProfileTextReader() {

  // Kotlin's lazy runs the initializer again on the next access if it throws, so a malformed file
  // makes every read of variables fail again.
  private val lazyVariables = lazy { loadVariables() }

  // Insertion-ordered and filled by loading and by createFileFor; a variable not found here gets a
  // new randomly named file on its next save.
  private val files = LinkedHashMap<ProfileVariable, File>()

  private val listener = object : ProfileVariableStore.Listener {
    override fun onValueChanged(variable: ProfileVariable, oldValue: Any?, newValue: Any?) {
      saveVariable(variable, newValue)
    }

    override fun onVariableRenamed(
        oldVariable: ProfileVariable,
        newVariable: ProfileVariable,
        value: Any?
    ) {
      renameVariable(oldVariable, newVariable, value)
    }

    override fun onVariableRemoved(variable: ProfileVariable) {
      deleteFileFor(variable)
    }
  }

  // Accepts an existing directory or one that mkdirs can create; anything else, such as a plain
  // file at that path, fails construction.
  init {
    if (!profileVariablesDir.isDirectory && !profileVariablesDir.mkdirs()) {
      throw SchedulerException("Profile variables dir cannot be created")
    }
  }

  /**
   * Copy the files from another [ProfileVariablesStore] into this one
   */
  fun copyFrom(profileVariablesStore: ProfileVariablesStore) {
    // Only this directory's .var files are removed before copying, so other files stay; a failed
    // delete stops the copy with a SchedulerException.
    this.deleteAllFiles()
    copyFilesFrom(profileVariablesStore)
  }

  val variables: ProfileVariableStore
      get() = lazyVariables.value

  private fun copyFilesFrom(other: ProfileVariablesStore) {
    // Copies keep their names, so the other store's file names carry over; a null from listFiles
    // copies nothing.
    other.profileVariablesDir.listFiles()?.filter(this::isVariableFile)?.forEach {
      try {
        FileUtils.copyFile(it, File(profileVariablesDir, it.name))
      } catch (e: IOException) {
        throw SchedulerException(e)
      }
    }
  }

  private fun createFileFor(variable: ProfileVariable): File {
    // A random UUID name keeps two variables from sharing a file; the variable itself is read from
    // the JSON inside, not from the name.
    val fileName = UUID.randomUUID().toString() + ".var"
    val file = File(profileVariablesDir, fileName)
    files[variable] = file
    log.debug("Created new file for $variable: $fileName")
    return file
  }

  private fun deleteAllFiles() {
    profileVariablesDir.listFiles()?.filter(this::isVariableFile)?.forEach {
      if (!it.delete()) {
        throw SchedulerException("Could not delete $it")
      }
    }
  }

  private fun deleteFileFor(variable: ProfileVariable) {
    // Throws when no file is mapped, for example for a variable that was defined after loading and
    // never saved.
    val file = files.remove(variable)
        ?: throw SchedulerException("File does not exist for var $variable")
    if (file.delete()) {
      log.debug("Deleted file ${file.name} for $variable")
    } else {
      throw SchedulerException("Could not delete file $file for var $variable")
    }
  }

  private fun getOrCreateFile(variable: ProfileVariable): File {
    return files[variable] ?: createFileFor(variable)
  }

  private fun isVariableFile(file: File): Boolean {
    return file.name.endsWith(".var")
  }

  private fun loadVariables(): ProfileVariableStore {
    val store = ProfileVariableStore()
    loadVariablesInto(store)
    // Attached after loading, so the defineVariable calls made while reading files are not routed
    // to saveVariable.
    store.addListener(listener)
    return store
  }

  private fun loadVariablesInto(store: ProfileVariableStore) {
    profileVariablesDir.listFiles()?.filter(this::isVariableFile)
        ?.forEach { loadVariableFile(store, it) }
  }

  private fun loadVariableFile(store: ProfileVariableStore, varFile: File) {
    try {
      val json = readFile(varFile)
      // Each file must hold a "variable" object and a "value" string that the variable's type
      // parses; a missing key throws JSONException, which becomes a SchedulerException and aborts
      // the whole load.
      val variable = ProfileVariable.Companion.fromJson(json.getJSONObject("variable"))
      val value = variable.type.parseValue(json.getString("value"))
      store.defineVariable(variable, value)
      files[variable] = varFile
      log.debug("Loaded $variable value '$value' from file ${varFile.name}")
    } catch (e: JSONException) {
      throw SchedulerException(e)
    }

  }

  private fun renameVariable(
      oldVariable: ProfileVariable,
      newVariable: ProfileVariable,
      value: Any?
  ) {
    // The same file moves to the new variable and is rewritten, so the JSON inside gets the new
    // definition; an unknown old variable is only logged.
    val file = files.remove(oldVariable)
    if (file != null) {
      files[newVariable] = file
      saveVariable(newVariable, value)
    } else {
      log.warn("Variable $oldVariable doesn't exist")
    }
  }

  private fun saveVariable(variable: ProfileVariable, value: Any?) {
    try {
      val json = buildJson(variable, value)
      // toString(1) indents by one space; charset comes from ProfileTextReader.
      val buffer = json.toString(1).toByteArray(charset)
      // The mapping is registered before writing, so a failed write still leaves the variable tied
      // to this file.
      val file = getOrCreateFile(variable)

      // FileOutputStream truncates any earlier content of the file before the new JSON is copied
      // in.
      StreamUtils.copy(ByteArrayInputStream(buffer), FileOutputStream(file))

      log.debug("Saved data $json to file ${file.name}")
    } catch (e: Exception) {
      throw SchedulerException(e)
    }

  }

  private fun buildJson(variable: ProfileVariable, value: Any?): JSONObject {
    val json = JSONObject()
    json.put("variable", variable.toJson())
    json.put("value", variable.type.formatValue(value))
    return json
  }
}
