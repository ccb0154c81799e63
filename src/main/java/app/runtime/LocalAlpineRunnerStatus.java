/*
 * Holds one reading of the local runner setup as a value object. The constructor copies 65
 * positional arguments into public final fields and sets two more, ubuntuVersion and target, to
 * constants. Callers either read the fields directly or call toMap, which turns every value into a
 * string under a string key and adds an alpineVersion entry that has no field behind it. equals
 * and hashCode walk the same fields in the same order, so two snapshots built from equal arguments
 * compare equal and hash alike. toString renders a name=value listing, and the class keeps no
 * static state.
 */
package app.runtime;

import java.util.Map;
import java.util.Objects;
import kotlin.Pair;
import kotlin.collections.MapsKt;

/**
 * Immutable snapshot of the local runner state across three environments: the Alpine rootfs, an
 * Ubuntu rootfs and the garsatix-native prefix. Every field is final and public, so the only way to
 * change a value is to build a new instance.
 */
public final class LocalAlpineRunnerStatus {
   /**
    * Every boolean in this class is stored as a primitive, but toMap turns it into the string
    * "true" or "false". A map consumer must parse these strings back rather than cast the values
    * to Boolean.
    */
   public final boolean prepared;
   /**
    * prepared and installed are separate inputs, and nothing here ties one to the other. A
    * snapshot can therefore report installed as true while prepared is false.
    */
   public final boolean installed;
   /**
    * Stored exactly as the caller passes it, with no set of allowed values enforced. Any text
    * given here becomes the reported state in toMap and toString.
    */
   public final String installState;
   /**
    * Path fields are plain strings, not File objects, and nothing checks whether they exist or how
    * they are formed. equals compares them character by character, so two spellings of the same
    * directory make two snapshots unequal.
    */
   public final String rootfsPath;
   public final String workspacePath;
   public final String manifestPath;
   public final String prootPath;
   public final String codexHomePath;
   public final String abi;
   /**
    * The only string field that equals compares with Objects.equals, so a null message on either
    * side does not throw there. toMap puts it last in the map, after target.
    */
   public final String message;
   public final boolean toolchainInstalled;
   public final boolean codexInstalled;
   public final boolean qemuInstalled;
   /**
    * The VM flags are independent booleans. Nothing here requires running to imply prepared, or
    * ready to imply running, so the snapshot keeps whatever combination the caller passes.
    */
   public final boolean dockerVmPrepared;
   public final boolean dockerVmRunning;
   public final boolean codexVmReady;
   public final String dockerVmPath;
   public final String gitVersion;
   public final String nodeVersion;
   public final String npmVersion;
   public final String pythonVersion;
   public final String codexVersion;
   public final String opencodeVersion;
   /**
    * The latest versions sit next to the installed ones, but the two update flags below are
    * separate constructor arguments. Nothing here parses or compares these strings, so keeping
    * each flag consistent with its version pair is up to the caller.
    */
   public final String codexLatestVersion;
   public final String opencodeLatestVersion;
   public final boolean codexUpdateAvailable;
   public final boolean opencodeUpdateAvailable;
   public final boolean agentRuntimeUpdateCheckOk;
   /**
    * Log fields hold free text and are copied whole into toMap and toString. A long log makes both
    * outputs long too.
    */
   public final String agentRuntimeUpdateLog;
   public final boolean versionCheckOk;
   public final String versionCheckLog;
   public final boolean alpineKeepAliveActive;
   /**
    * Held as a string rather than a number, so it goes into toMap unchanged and equals compares it
    * as text. Nothing checks that it is numeric.
    */
   public final String alpineKeepAlivePid;
   /**
    * The Ubuntu block repeats the Alpine flags with an ubuntu prefix and is independent of them.
    * equals checks both sets, so a change in either environment alone gives an unequal snapshot.
    */
   public final boolean ubuntuInstalled;
   public final String ubuntuRootfsPath;
   /**
    * Not a constructor parameter: every instance gets "24.04". This field never makes two
    * snapshots unequal, even though equals and hashCode both read it.
    */
   public final String ubuntuVersion;
   public final String ubuntuInstallState;
   public final boolean ubuntuCodexInstalled;
   public final String ubuntuCodexVersion;
   public final boolean ubuntuVersionCheckOk;
   public final String ubuntuVersionCheckLog;
   public final boolean ubuntuQemuInstalled;
   public final boolean ubuntuDockerVmPrepared;
   public final boolean ubuntuDockerVmRunning;
   public final boolean ubuntuCodexVmReady;
   public final String ubuntuDockerVmPath;
   public final boolean garsatixNativePrepared;
   public final boolean garsatixNativeApkBootstrapInstalled;
   public final String garsatixNativeApkBootstrapVersion;
   public final boolean garsatixNativeShellInstalled;
   public final boolean garsatixNativePackageManagerInstalled;
   public final boolean garsatixNativeNodeInstalled;
   public final boolean garsatixNativeInstallToolsInstalled;
   /**
    * Taken as passed in and not computed from the shell, package manager, node and install tools
    * flags above. It can be true or false whatever those flags say.
    */
   public final boolean garsatixNativeBootstrapReady;
   public final String garsatixNativePrefixPath;
   public final String garsatixNativeHomePath;
   public final String garsatixNativeRepoLog;
   public final boolean garsatixNativeCodexInstalled;
   public final String garsatixNativeCodexVersion;
   public final boolean garsatixNativeCodexOk;
   public final String garsatixNativeCodexPath;
   public final String garsatixNativeCodexLog;
   public final boolean garsatixNativeOpenCodeInstalled;
   public final String garsatixNativeOpenCodeVersion;
   public final boolean garsatixNativeOpenCodeOk;
   public final String garsatixNativeOpenCodePath;
   /**
    * The constructor sets this to "android_local", so like ubuntuVersion it appears in every
    * output but has the same value in all instances.
    */
   public final String target;

   /**
    * Arguments are positional and follow the field declaration order, leaving out ubuntuVersion
    * and target. Adding a field means updating every call site in step. Two adjacent booleans or
    * strings swapped at a call site still compile and land in the wrong fields. No argument is
    * checked, so nulls are stored as given.
    */
   public LocalAlpineRunnerStatus(boolean prepared, boolean installed, String installState, String rootfsPath, String workspacePath, String manifestPath, String prootPath, String codexHomePath, String abi, String message, boolean toolchainInstalled, boolean codexInstalled, boolean qemuInstalled, boolean dockerVmPrepared, boolean dockerVmRunning, boolean codexVmReady, String dockerVmPath, String gitVersion, String nodeVersion, String npmVersion, String pythonVersion, String codexVersion, String opencodeVersion, String codexLatestVersion, String opencodeLatestVersion, boolean codexUpdateAvailable, boolean opencodeUpdateAvailable, boolean agentRuntimeUpdateCheckOk, String agentRuntimeUpdateLog, boolean versionCheckOk, String versionCheckLog, boolean alpineKeepAliveActive, String alpineKeepAlivePid, boolean ubuntuInstalled, String ubuntuRootfsPath, String ubuntuInstallState, boolean ubuntuCodexInstalled, String ubuntuCodexVersion, boolean ubuntuVersionCheckOk, String ubuntuVersionCheckLog, boolean ubuntuQemuInstalled, boolean ubuntuDockerVmPrepared, boolean ubuntuDockerVmRunning, boolean ubuntuCodexVmReady, String ubuntuDockerVmPath, boolean garsatixNativePrepared, boolean garsatixNativeApkBootstrapInstalled, String garsatixNativeApkBootstrapVersion, boolean garsatixNativeShellInstalled, boolean garsatixNativePackageManagerInstalled, boolean garsatixNativeNodeInstalled, boolean garsatixNativeInstallToolsInstalled, boolean garsatixNativeBootstrapReady, String garsatixNativePrefixPath, String garsatixNativeHomePath, String garsatixNativeRepoLog, boolean garsatixNativeCodexInstalled, String garsatixNativeCodexVersion, boolean garsatixNativeCodexOk, String garsatixNativeCodexPath, String garsatixNativeCodexLog, boolean garsatixNativeOpenCodeInstalled, String garsatixNativeOpenCodeVersion, boolean garsatixNativeOpenCodeOk, String garsatixNativeOpenCodePath) {
      this.prepared = prepared;
      this.installed = installed;
      this.installState = installState;
      this.rootfsPath = rootfsPath;
      this.workspacePath = workspacePath;
      this.manifestPath = manifestPath;
      this.prootPath = prootPath;
      this.codexHomePath = codexHomePath;
      this.abi = abi;
      this.message = message;
      this.toolchainInstalled = toolchainInstalled;
      this.codexInstalled = codexInstalled;
      this.qemuInstalled = qemuInstalled;
      this.dockerVmPrepared = dockerVmPrepared;
      this.dockerVmRunning = dockerVmRunning;
      this.codexVmReady = codexVmReady;
      this.dockerVmPath = dockerVmPath;
      this.gitVersion = gitVersion;
      this.nodeVersion = nodeVersion;
      this.npmVersion = npmVersion;
      this.pythonVersion = pythonVersion;
      this.codexVersion = codexVersion;
      this.opencodeVersion = opencodeVersion;
      this.codexLatestVersion = codexLatestVersion;
      this.opencodeLatestVersion = opencodeLatestVersion;
      this.codexUpdateAvailable = codexUpdateAvailable;
      this.opencodeUpdateAvailable = opencodeUpdateAvailable;
      this.agentRuntimeUpdateCheckOk = agentRuntimeUpdateCheckOk;
      this.agentRuntimeUpdateLog = agentRuntimeUpdateLog;
      this.versionCheckOk = versionCheckOk;
      this.versionCheckLog = versionCheckLog;
      this.alpineKeepAliveActive = alpineKeepAliveActive;
      this.alpineKeepAlivePid = alpineKeepAlivePid;
      this.ubuntuInstalled = ubuntuInstalled;
      this.ubuntuRootfsPath = ubuntuRootfsPath;
      // Set from a literal, not a parameter. Changing the reported Ubuntu version means editing
      // this line, and the change reaches toMap, equals, hashCode and toString at once.
      this.ubuntuVersion = "24.04";
      this.ubuntuInstallState = ubuntuInstallState;
      this.ubuntuCodexInstalled = ubuntuCodexInstalled;
      this.ubuntuCodexVersion = ubuntuCodexVersion;
      this.ubuntuVersionCheckOk = ubuntuVersionCheckOk;
      this.ubuntuVersionCheckLog = ubuntuVersionCheckLog;
      this.ubuntuQemuInstalled = ubuntuQemuInstalled;
      this.ubuntuDockerVmPrepared = ubuntuDockerVmPrepared;
      this.ubuntuDockerVmRunning = ubuntuDockerVmRunning;
      this.ubuntuCodexVmReady = ubuntuCodexVmReady;
      this.ubuntuDockerVmPath = ubuntuDockerVmPath;
      this.garsatixNativePrepared = garsatixNativePrepared;
      this.garsatixNativeApkBootstrapInstalled = garsatixNativeApkBootstrapInstalled;
      this.garsatixNativeApkBootstrapVersion = garsatixNativeApkBootstrapVersion;
      this.garsatixNativeShellInstalled = garsatixNativeShellInstalled;
      this.garsatixNativePackageManagerInstalled = garsatixNativePackageManagerInstalled;
      this.garsatixNativeNodeInstalled = garsatixNativeNodeInstalled;
      this.garsatixNativeInstallToolsInstalled = garsatixNativeInstallToolsInstalled;
      this.garsatixNativeBootstrapReady = garsatixNativeBootstrapReady;
      this.garsatixNativePrefixPath = garsatixNativePrefixPath;
      this.garsatixNativeHomePath = garsatixNativeHomePath;
      this.garsatixNativeRepoLog = garsatixNativeRepoLog;
      this.garsatixNativeCodexInstalled = garsatixNativeCodexInstalled;
      this.garsatixNativeCodexVersion = garsatixNativeCodexVersion;
      this.garsatixNativeCodexOk = garsatixNativeCodexOk;
      this.garsatixNativeCodexPath = garsatixNativeCodexPath;
      this.garsatixNativeCodexLog = garsatixNativeCodexLog;
      this.garsatixNativeOpenCodeInstalled = garsatixNativeOpenCodeInstalled;
      this.garsatixNativeOpenCodeVersion = garsatixNativeOpenCodeVersion;
      this.garsatixNativeOpenCodeOk = garsatixNativeOpenCodeOk;
      this.garsatixNativeOpenCodePath = garsatixNativeOpenCodePath;
      // Assigned last from a literal. target is also the final field compared in equals and the
      // last value added in hashCode.
      this.target = "android_local";
   }

   /**
    * Builds the map from an array of Kotlin pairs through mapOf, which keeps insertion order.
    * Iteration yields keys as written here, with alpineVersion right after abi and with target
    * then message at the end. Every value is a String: booleans go through String.valueOf, and
    * string fields go in as the same references, nulls included. Each key is the field's name
    * except alpineVersion, whose "3.20" has no field. mapOf lets a later pair with the same key
    * replace an earlier one, so a new pair must use a key not already present.
    */
   public final Map<String, Object> toMap() {
      return MapsKt.mapOf(new Pair[]{new Pair("prepared", String.valueOf(this.prepared)), new Pair("installed", String.valueOf(this.installed)), new Pair("installState", this.installState), new Pair("rootfsPath", this.rootfsPath), new Pair("workspacePath", this.workspacePath), new Pair("manifestPath", this.manifestPath), new Pair("prootPath", this.prootPath), new Pair("codexHomePath", this.codexHomePath), new Pair("abi", this.abi), new Pair("alpineVersion", "3.20"), new Pair("toolchainInstalled", String.valueOf(this.toolchainInstalled)), new Pair("codexInstalled", String.valueOf(this.codexInstalled)), new Pair("qemuInstalled", String.valueOf(this.qemuInstalled)), new Pair("dockerVmPrepared", String.valueOf(this.dockerVmPrepared)), new Pair("dockerVmRunning", String.valueOf(this.dockerVmRunning)), new Pair("codexVmReady", String.valueOf(this.codexVmReady)), new Pair("dockerVmPath", this.dockerVmPath), new Pair("gitVersion", this.gitVersion), new Pair("nodeVersion", this.nodeVersion), new Pair("npmVersion", this.npmVersion), new Pair("pythonVersion", this.pythonVersion), new Pair("codexVersion", this.codexVersion), new Pair("opencodeVersion", this.opencodeVersion), new Pair("codexLatestVersion", this.codexLatestVersion), new Pair("opencodeLatestVersion", this.opencodeLatestVersion), new Pair("codexUpdateAvailable", String.valueOf(this.codexUpdateAvailable)), new Pair("opencodeUpdateAvailable", String.valueOf(this.opencodeUpdateAvailable)), new Pair("agentRuntimeUpdateCheckOk", String.valueOf(this.agentRuntimeUpdateCheckOk)), new Pair("agentRuntimeUpdateLog", this.agentRuntimeUpdateLog), new Pair("versionCheckOk", String.valueOf(this.versionCheckOk)), new Pair("versionCheckLog", this.versionCheckLog), new Pair("alpineKeepAliveActive", String.valueOf(this.alpineKeepAliveActive)), new Pair("alpineKeepAlivePid", this.alpineKeepAlivePid), new Pair("ubuntuInstalled", String.valueOf(this.ubuntuInstalled)), new Pair("ubuntuRootfsPath", this.ubuntuRootfsPath), new Pair("ubuntuVersion", this.ubuntuVersion), new Pair("ubuntuInstallState", this.ubuntuInstallState), new Pair("ubuntuCodexInstalled", String.valueOf(this.ubuntuCodexInstalled)), new Pair("ubuntuCodexVersion", this.ubuntuCodexVersion), new Pair("ubuntuVersionCheckOk", String.valueOf(this.ubuntuVersionCheckOk)), new Pair("ubuntuVersionCheckLog", this.ubuntuVersionCheckLog), new Pair("ubuntuQemuInstalled", String.valueOf(this.ubuntuQemuInstalled)), new Pair("ubuntuDockerVmPrepared", String.valueOf(this.ubuntuDockerVmPrepared)), new Pair("ubuntuDockerVmRunning", String.valueOf(this.ubuntuDockerVmRunning)), new Pair("ubuntuCodexVmReady", String.valueOf(this.ubuntuCodexVmReady)), new Pair("ubuntuDockerVmPath", this.ubuntuDockerVmPath), new Pair("garsatixNativePrepared", String.valueOf(this.garsatixNativePrepared)), new Pair("garsatixNativeApkBootstrapInstalled", String.valueOf(this.garsatixNativeApkBootstrapInstalled)), new Pair("garsatixNativeApkBootstrapVersion", this.garsatixNativeApkBootstrapVersion), new Pair("garsatixNativeShellInstalled", String.valueOf(this.garsatixNativeShellInstalled)), new Pair("garsatixNativePackageManagerInstalled", String.valueOf(this.garsatixNativePackageManagerInstalled)), new Pair("garsatixNativeNodeInstalled", String.valueOf(this.garsatixNativeNodeInstalled)), new Pair("garsatixNativeInstallToolsInstalled", String.valueOf(this.garsatixNativeInstallToolsInstalled)), new Pair("garsatixNativeBootstrapReady", String.valueOf(this.garsatixNativeBootstrapReady)), new Pair("garsatixNativePrefixPath", this.garsatixNativePrefixPath), new Pair("garsatixNativeHomePath", this.garsatixNativeHomePath), new Pair("garsatixNativeRepoLog", this.garsatixNativeRepoLog), new Pair("garsatixNativeCodexInstalled", String.valueOf(this.garsatixNativeCodexInstalled)), new Pair("garsatixNativeCodexVersion", this.garsatixNativeCodexVersion), new Pair("garsatixNativeCodexOk", String.valueOf(this.garsatixNativeCodexOk)), new Pair("garsatixNativeCodexPath", this.garsatixNativeCodexPath), new Pair("garsatixNativeCodexLog", this.garsatixNativeCodexLog), new Pair("garsatixNativeOpenCodeInstalled", String.valueOf(this.garsatixNativeOpenCodeInstalled)), new Pair("garsatixNativeOpenCodeVersion", this.garsatixNativeOpenCodeVersion), new Pair("garsatixNativeOpenCodeOk", String.valueOf(this.garsatixNativeOpenCodeOk)), new Pair("garsatixNativeOpenCodePath", this.garsatixNativeOpenCodePath), new Pair("target", this.target), new Pair("message", this.message)});
   }

   /**
    * Compares field by field in declaration order and returns false at the first mismatch, mixing
    * boolean and string checks as the fields come. A null argument, or any object of another type,
    * fails the instanceof test and yields false. The class is final, so that test can never admit
    * a subclass with extra state.
    */
   @Override
   public boolean equals(Object other) {
      // Identity check first: an instance equals itself without reading any field, so even null
      // string fields cause no exception on this path.
      if (this == other) {
         return true;
      } else if (!(other instanceof LocalAlpineRunnerStatus)) {
         return false;
      } else {
         // From here on, every string field except message is compared by calling equals on this
         // instance's value. This side must hold non-null strings for the comparison to finish. A
         // null only on the other side makes String.equals return false.
         LocalAlpineRunnerStatus that = (LocalAlpineRunnerStatus)other;
         if (this.prepared != that.prepared) {
            return false;
         } else if (this.installed != that.installed) {
            return false;
         } else if (!this.installState.equals(that.installState)) {
            return false;
         } else if (!this.rootfsPath.equals(that.rootfsPath)) {
            return false;
         } else if (!this.workspacePath.equals(that.workspacePath)) {
            return false;
         } else if (!this.manifestPath.equals(that.manifestPath)) {
            return false;
         } else if (!this.prootPath.equals(that.prootPath)) {
            return false;
         } else if (!this.codexHomePath.equals(that.codexHomePath)) {
            return false;
         } else if (!this.abi.equals(that.abi)) {
            return false;
         } else if (!Objects.equals(this.message, that.message)) {
            return false;
         } else if (this.toolchainInstalled != that.toolchainInstalled) {
            return false;
         } else if (this.codexInstalled != that.codexInstalled) {
            return false;
         } else if (this.qemuInstalled != that.qemuInstalled) {
            return false;
         } else if (this.dockerVmPrepared != that.dockerVmPrepared) {
            return false;
         } else if (this.dockerVmRunning != that.dockerVmRunning) {
            return false;
         } else if (this.codexVmReady != that.codexVmReady) {
            return false;
         } else if (!this.dockerVmPath.equals(that.dockerVmPath)) {
            return false;
         } else if (!this.gitVersion.equals(that.gitVersion)) {
            return false;
         } else if (!this.nodeVersion.equals(that.nodeVersion)) {
            return false;
         } else if (!this.npmVersion.equals(that.npmVersion)) {
            return false;
         } else if (!this.pythonVersion.equals(that.pythonVersion)) {
            return false;
         } else if (!this.codexVersion.equals(that.codexVersion)) {
            return false;
         } else if (!this.opencodeVersion.equals(that.opencodeVersion)) {
            return false;
         } else if (!this.codexLatestVersion.equals(that.codexLatestVersion)) {
            return false;
         } else if (!this.opencodeLatestVersion.equals(that.opencodeLatestVersion)) {
            return false;
         } else if (this.codexUpdateAvailable != that.codexUpdateAvailable) {
            return false;
         } else if (this.opencodeUpdateAvailable != that.opencodeUpdateAvailable) {
            return false;
         } else if (this.agentRuntimeUpdateCheckOk != that.agentRuntimeUpdateCheckOk) {
            return false;
         } else if (!this.agentRuntimeUpdateLog.equals(that.agentRuntimeUpdateLog)) {
            return false;
         } else if (this.versionCheckOk != that.versionCheckOk) {
            return false;
         } else if (!this.versionCheckLog.equals(that.versionCheckLog)) {
            return false;
         } else if (this.alpineKeepAliveActive != that.alpineKeepAliveActive) {
            return false;
         } else if (!this.alpineKeepAlivePid.equals(that.alpineKeepAlivePid)) {
            return false;
         } else if (this.ubuntuInstalled != that.ubuntuInstalled) {
            return false;
         } else if (!this.ubuntuRootfsPath.equals(that.ubuntuRootfsPath)) {
            return false;
         } else if (!this.ubuntuVersion.equals(that.ubuntuVersion)) {
            return false;
         } else if (!this.ubuntuInstallState.equals(that.ubuntuInstallState)) {
            return false;
         } else if (this.ubuntuCodexInstalled != that.ubuntuCodexInstalled) {
            return false;
         } else if (!this.ubuntuCodexVersion.equals(that.ubuntuCodexVersion)) {
            return false;
         } else if (this.ubuntuVersionCheckOk != that.ubuntuVersionCheckOk) {
            return false;
         } else if (!this.ubuntuVersionCheckLog.equals(that.ubuntuVersionCheckLog)) {
            return false;
         } else if (this.ubuntuQemuInstalled != that.ubuntuQemuInstalled) {
            return false;
         } else if (this.ubuntuDockerVmPrepared != that.ubuntuDockerVmPrepared) {
            return false;
         } else if (this.ubuntuDockerVmRunning != that.ubuntuDockerVmRunning) {
            return false;
         } else if (this.ubuntuCodexVmReady != that.ubuntuCodexVmReady) {
            return false;
         } else if (!this.ubuntuDockerVmPath.equals(that.ubuntuDockerVmPath)) {
            return false;
         } else if (this.garsatixNativePrepared != that.garsatixNativePrepared) {
            return false;
         } else if (this.garsatixNativeApkBootstrapInstalled != that.garsatixNativeApkBootstrapInstalled) {
            return false;
         } else if (!this.garsatixNativeApkBootstrapVersion.equals(that.garsatixNativeApkBootstrapVersion)) {
            return false;
         } else if (this.garsatixNativeShellInstalled != that.garsatixNativeShellInstalled) {
            return false;
         } else if (this.garsatixNativePackageManagerInstalled != that.garsatixNativePackageManagerInstalled) {
            return false;
         } else if (this.garsatixNativeNodeInstalled != that.garsatixNativeNodeInstalled) {
            return false;
         } else if (this.garsatixNativeInstallToolsInstalled != that.garsatixNativeInstallToolsInstalled) {
            return false;
         } else if (this.garsatixNativeBootstrapReady != that.garsatixNativeBootstrapReady) {
            return false;
         } else if (!this.garsatixNativePrefixPath.equals(that.garsatixNativePrefixPath)) {
            return false;
         } else if (!this.garsatixNativeHomePath.equals(that.garsatixNativeHomePath)) {
            return false;
         } else if (!this.garsatixNativeRepoLog.equals(that.garsatixNativeRepoLog)) {
            return false;
         } else if (this.garsatixNativeCodexInstalled != that.garsatixNativeCodexInstalled) {
            return false;
         } else if (!this.garsatixNativeCodexVersion.equals(that.garsatixNativeCodexVersion)) {
            return false;
         } else if (this.garsatixNativeCodexOk != that.garsatixNativeCodexOk) {
            return false;
         } else if (!this.garsatixNativeCodexPath.equals(that.garsatixNativeCodexPath)) {
            return false;
         } else if (!this.garsatixNativeCodexLog.equals(that.garsatixNativeCodexLog)) {
            return false;
         } else if (this.garsatixNativeOpenCodeInstalled != that.garsatixNativeOpenCodeInstalled) {
            return false;
         } else if (!this.garsatixNativeOpenCodeVersion.equals(that.garsatixNativeOpenCodeVersion)) {
            return false;
         } else if (this.garsatixNativeOpenCodeOk != that.garsatixNativeOpenCodeOk) {
            return false;
         } else if (!this.garsatixNativeOpenCodePath.equals(that.garsatixNativeOpenCodePath)) {
            return false;
         } else {
            // target is "android_local" on every instance. Once all earlier checks have passed,
            // this line returns true.
            return this.target.equals(that.target);
         }
      }
   }

   /**
    * Folds the fields that equals compares, in the same order, using the multiply-by-31 scheme.
    * Each step adds a field's hash to the running value and multiplies the sum by 31. The last
    * field, target, is added without a final multiply. Equal snapshots have equal fields at every
    * step, so they get equal results. Overflow wraps silently, as Java int arithmetic always does.
    */
   @Override
   public int hashCode() {
      // Boolean.hashCode gives 1231 for true and 1237 for false. With prepared true, the start is
      // 1231 * 31 = 38161. installed false then gives (1237 + 38161) * 31 = 1221338.
      int result = Boolean.hashCode(this.prepared) * 31;
      result = (Boolean.hashCode(this.installed) + result) * 31;
      // Each string field read in this method is hashed with String.hashCode on this instance's
      // value, so every one must be non-null for hashing to complete.
      result = (this.installState.hashCode() + result) * 31;
      result = (this.rootfsPath.hashCode() + result) * 31;
      result = (this.workspacePath.hashCode() + result) * 31;
      result = (this.manifestPath.hashCode() + result) * 31;
      result = (this.prootPath.hashCode() + result) * 31;
      result = (this.codexHomePath.hashCode() + result) * 31;
      // the fixed Alpine version "3.20" takes part in the hash after abi
      result = ((this.abi.hashCode() + result) * 31 + "3.20".hashCode()) * 31;
      result = (this.message.hashCode() + result) * 31;
      result = (Boolean.hashCode(this.toolchainInstalled) + result) * 31;
      result = (Boolean.hashCode(this.codexInstalled) + result) * 31;
      result = (Boolean.hashCode(this.qemuInstalled) + result) * 31;
      result = (Boolean.hashCode(this.dockerVmPrepared) + result) * 31;
      result = (Boolean.hashCode(this.dockerVmRunning) + result) * 31;
      result = (Boolean.hashCode(this.codexVmReady) + result) * 31;
      result = (this.dockerVmPath.hashCode() + result) * 31;
      result = (this.gitVersion.hashCode() + result) * 31;
      result = (this.nodeVersion.hashCode() + result) * 31;
      result = (this.npmVersion.hashCode() + result) * 31;
      result = (this.pythonVersion.hashCode() + result) * 31;
      result = (this.codexVersion.hashCode() + result) * 31;
      result = (this.opencodeVersion.hashCode() + result) * 31;
      result = (this.codexLatestVersion.hashCode() + result) * 31;
      result = (this.opencodeLatestVersion.hashCode() + result) * 31;
      result = (Boolean.hashCode(this.codexUpdateAvailable) + result) * 31;
      result = (Boolean.hashCode(this.opencodeUpdateAvailable) + result) * 31;
      result = (Boolean.hashCode(this.agentRuntimeUpdateCheckOk) + result) * 31;
      result = (this.agentRuntimeUpdateLog.hashCode() + result) * 31;
      result = (Boolean.hashCode(this.versionCheckOk) + result) * 31;
      result = (this.versionCheckLog.hashCode() + result) * 31;
      result = (Boolean.hashCode(this.alpineKeepAliveActive) + result) * 31;
      result = (this.alpineKeepAlivePid.hashCode() + result) * 31;
      result = (Boolean.hashCode(this.ubuntuInstalled) + result) * 31;
      result = (this.ubuntuRootfsPath.hashCode() + result) * 31;
      // ubuntuVersion, and later target, hold the same constant in every instance. They move every
      // result by the same amount and never tell two snapshots apart.
      result = (this.ubuntuVersion.hashCode() + result) * 31;
      result = (this.ubuntuInstallState.hashCode() + result) * 31;
      result = (Boolean.hashCode(this.ubuntuCodexInstalled) + result) * 31;
      result = (this.ubuntuCodexVersion.hashCode() + result) * 31;
      result = (Boolean.hashCode(this.ubuntuVersionCheckOk) + result) * 31;
      result = (this.ubuntuVersionCheckLog.hashCode() + result) * 31;
      result = (Boolean.hashCode(this.ubuntuQemuInstalled) + result) * 31;
      result = (Boolean.hashCode(this.ubuntuDockerVmPrepared) + result) * 31;
      result = (Boolean.hashCode(this.ubuntuDockerVmRunning) + result) * 31;
      result = (Boolean.hashCode(this.ubuntuCodexVmReady) + result) * 31;
      result = (this.ubuntuDockerVmPath.hashCode() + result) * 31;
      result = (Boolean.hashCode(this.garsatixNativePrepared) + result) * 31;
      result = (Boolean.hashCode(this.garsatixNativeApkBootstrapInstalled) + result) * 31;
      result = (this.garsatixNativeApkBootstrapVersion.hashCode() + result) * 31;
      result = (Boolean.hashCode(this.garsatixNativeShellInstalled) + result) * 31;
      result = (Boolean.hashCode(this.garsatixNativePackageManagerInstalled) + result) * 31;
      result = (Boolean.hashCode(this.garsatixNativeNodeInstalled) + result) * 31;
      result = (Boolean.hashCode(this.garsatixNativeInstallToolsInstalled) + result) * 31;
      result = (Boolean.hashCode(this.garsatixNativeBootstrapReady) + result) * 31;
      result = (this.garsatixNativePrefixPath.hashCode() + result) * 31;
      result = (this.garsatixNativeHomePath.hashCode() + result) * 31;
      result = (this.garsatixNativeRepoLog.hashCode() + result) * 31;
      result = (Boolean.hashCode(this.garsatixNativeCodexInstalled) + result) * 31;
      result = (this.garsatixNativeCodexVersion.hashCode() + result) * 31;
      result = (Boolean.hashCode(this.garsatixNativeCodexOk) + result) * 31;
      result = (this.garsatixNativeCodexPath.hashCode() + result) * 31;
      result = (this.garsatixNativeCodexLog.hashCode() + result) * 31;
      result = (Boolean.hashCode(this.garsatixNativeOpenCodeInstalled) + result) * 31;
      result = (this.garsatixNativeOpenCodeVersion.hashCode() + result) * 31;
      result = (Boolean.hashCode(this.garsatixNativeOpenCodeOk) + result) * 31;
      result = (this.garsatixNativeOpenCodePath.hashCode() + result) * 31;
      // This step adds target without multiplying, which is why the pattern above ends one
      // multiply short. A field hashed after target would first need a * 31 on this line to keep
      // the scheme.
      return this.target.hashCode() + result;
   }

   /**
    * Renders name=value pairs inside LocalAlpineRunnerStatus(...) in field declaration order, with
    * alpineVersion=3.20 inserted between abi and message. This order differs from toMap, where
    * message comes last. StringBuilder.append writes booleans as true or false and a null string
    * as the text null, so null fields do not make this method throw.
    */
   @Override
   public String toString() {
      // The builder starts with the class name and the first label, so every later field can be
      // written as a comma-prefixed label followed by its value.
      StringBuilder builder = new StringBuilder("LocalAlpineRunnerStatus(prepared=");
      builder.append(this.prepared);
      builder.append(", installed=");
      builder.append(this.installed);
      builder.append(", installState=");
      builder.append(this.installState);
      builder.append(", rootfsPath=");
      builder.append(this.rootfsPath);
      builder.append(", workspacePath=");
      builder.append(this.workspacePath);
      builder.append(", manifestPath=");
      builder.append(this.manifestPath);
      builder.append(", prootPath=");
      builder.append(this.prootPath);
      builder.append(", codexHomePath=");
      builder.append(this.codexHomePath);
      builder.append(", abi=");
      builder.append(this.abi);
      builder.append(", alpineVersion=");
      // Literal text, not a field. If the Alpine version changes, keep it in step with the "3.20"
      // used in toMap and hashCode.
      builder.append("3.20");
      builder.append(", message=");
      builder.append(this.message);
      builder.append(", toolchainInstalled=");
      builder.append(this.toolchainInstalled);
      builder.append(", codexInstalled=");
      builder.append(this.codexInstalled);
      builder.append(", qemuInstalled=");
      builder.append(this.qemuInstalled);
      builder.append(", dockerVmPrepared=");
      builder.append(this.dockerVmPrepared);
      builder.append(", dockerVmRunning=");
      builder.append(this.dockerVmRunning);
      builder.append(", codexVmReady=");
      builder.append(this.codexVmReady);
      builder.append(", dockerVmPath=");
      builder.append(this.dockerVmPath);
      builder.append(", gitVersion=");
      builder.append(this.gitVersion);
      builder.append(", nodeVersion=");
      builder.append(this.nodeVersion);
      builder.append(", npmVersion=");
      builder.append(this.npmVersion);
      builder.append(", pythonVersion=");
      builder.append(this.pythonVersion);
      builder.append(", codexVersion=");
      builder.append(this.codexVersion);
      builder.append(", opencodeVersion=");
      builder.append(this.opencodeVersion);
      builder.append(", codexLatestVersion=");
      builder.append(this.codexLatestVersion);
      builder.append(", opencodeLatestVersion=");
      builder.append(this.opencodeLatestVersion);
      builder.append(", codexUpdateAvailable=");
      builder.append(this.codexUpdateAvailable);
      builder.append(", opencodeUpdateAvailable=");
      builder.append(this.opencodeUpdateAvailable);
      builder.append(", agentRuntimeUpdateCheckOk=");
      builder.append(this.agentRuntimeUpdateCheckOk);
      builder.append(", agentRuntimeUpdateLog=");
      builder.append(this.agentRuntimeUpdateLog);
      builder.append(", versionCheckOk=");
      builder.append(this.versionCheckOk);
      builder.append(", versionCheckLog=");
      builder.append(this.versionCheckLog);
      builder.append(", alpineKeepAliveActive=");
      builder.append(this.alpineKeepAliveActive);
      builder.append(", alpineKeepAlivePid=");
      builder.append(this.alpineKeepAlivePid);
      builder.append(", ubuntuInstalled=");
      builder.append(this.ubuntuInstalled);
      builder.append(", ubuntuRootfsPath=");
      builder.append(this.ubuntuRootfsPath);
      builder.append(", ubuntuVersion=");
      builder.append(this.ubuntuVersion);
      builder.append(", ubuntuInstallState=");
      builder.append(this.ubuntuInstallState);
      builder.append(", ubuntuCodexInstalled=");
      builder.append(this.ubuntuCodexInstalled);
      builder.append(", ubuntuCodexVersion=");
      builder.append(this.ubuntuCodexVersion);
      builder.append(", ubuntuVersionCheckOk=");
      builder.append(this.ubuntuVersionCheckOk);
      builder.append(", ubuntuVersionCheckLog=");
      builder.append(this.ubuntuVersionCheckLog);
      builder.append(", ubuntuQemuInstalled=");
      builder.append(this.ubuntuQemuInstalled);
      builder.append(", ubuntuDockerVmPrepared=");
      builder.append(this.ubuntuDockerVmPrepared);
      builder.append(", ubuntuDockerVmRunning=");
      builder.append(this.ubuntuDockerVmRunning);
      builder.append(", ubuntuCodexVmReady=");
      builder.append(this.ubuntuCodexVmReady);
      builder.append(", ubuntuDockerVmPath=");
      builder.append(this.ubuntuDockerVmPath);
      builder.append(", garsatixNativePrepared=");
      builder.append(this.garsatixNativePrepared);
      builder.append(", garsatixNativeApkBootstrapInstalled=");
      builder.append(this.garsatixNativeApkBootstrapInstalled);
      builder.append(", garsatixNativeApkBootstrapVersion=");
      builder.append(this.garsatixNativeApkBootstrapVersion);
      builder.append(", garsatixNativeShellInstalled=");
      builder.append(this.garsatixNativeShellInstalled);
      builder.append(", garsatixNativePackageManagerInstalled=");
      builder.append(this.garsatixNativePackageManagerInstalled);
      builder.append(", garsatixNativeNodeInstalled=");
      builder.append(this.garsatixNativeNodeInstalled);
      builder.append(", garsatixNativeInstallToolsInstalled=");
      builder.append(this.garsatixNativeInstallToolsInstalled);
      builder.append(", garsatixNativeBootstrapReady=");
      builder.append(this.garsatixNativeBootstrapReady);
      builder.append(", garsatixNativePrefixPath=");
      builder.append(this.garsatixNativePrefixPath);
      builder.append(", garsatixNativeHomePath=");
      builder.append(this.garsatixNativeHomePath);
      builder.append(", garsatixNativeRepoLog=");
      builder.append(this.garsatixNativeRepoLog);
      builder.append(", garsatixNativeCodexInstalled=");
      builder.append(this.garsatixNativeCodexInstalled);
      builder.append(", garsatixNativeCodexVersion=");
      builder.append(this.garsatixNativeCodexVersion);
      builder.append(", garsatixNativeCodexOk=");
      builder.append(this.garsatixNativeCodexOk);
      builder.append(", garsatixNativeCodexPath=");
      builder.append(this.garsatixNativeCodexPath);
      builder.append(", garsatixNativeCodexLog=");
      builder.append(this.garsatixNativeCodexLog);
      builder.append(", garsatixNativeOpenCodeInstalled=");
      builder.append(this.garsatixNativeOpenCodeInstalled);
      builder.append(", garsatixNativeOpenCodeVersion=");
      builder.append(this.garsatixNativeOpenCodeVersion);
      builder.append(", garsatixNativeOpenCodeOk=");
      builder.append(this.garsatixNativeOpenCodeOk);
      builder.append(", garsatixNativeOpenCodePath=");
      builder.append(this.garsatixNativeOpenCodePath);
      builder.append(", target=");
      builder.append(this.target);
      // Closes the parenthesis opened in the builder's starting text. Logs appended above are
      // written whole, so the result spans several lines whenever a log contains newlines.
      builder.append(")");
      return builder.toString();
   }
}
