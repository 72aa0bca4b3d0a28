// Android build steps Maven has no plugin for here, run by gmavenplus in generate-sources:
// each AAR dependency is unpacked under target/aar and replaced on the class path by its
// classes.jar; Debian's aapt then makes R (for the app, the project's own packages and every
// library whose classes use their own R) and target/resources.ap_ from the app's and the
// libraries' res/; Robolectric's test_config.properties points at both.
import java.util.zip.ZipFile
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def target = new File(project.build.directory)
def base = project.basedir
def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.addedToClasspath = true
def resDirs = []
def packages = ['com.example.zenvivo_scanner', 'com.dw.dw_native_hybridview'] as LinkedHashSet
def artifacts = new LinkedHashSet()

def unzip = { File zip, File dest ->
  def zf = new ZipFile(zip)
  zf.entries().each { e ->
    def f = new File(dest, e.name)
    if (e.directory) { f.mkdirs() } else { f.parentFile.mkdirs(); f.bytes = zf.getInputStream(e).bytes }
  }
  zf.close()
}

project.artifacts.each { a ->
  if (a.type != 'aar') { artifacts << a; return }
  def dir = new File(target, "aar/${a.groupId}-${a.artifactId}-${a.version}")
  if (!dir.exists()) unzip(a.file, dir)
  def jar = new File(dir, 'classes.jar')
  def replacement = new DefaultArtifact(a.groupId, a.artifactId, a.version, a.scope, 'jar', a.classifier, jarHandler)
  replacement.file = jar
  replacement.dependencyTrail = a.dependencyTrail
  artifacts << replacement
  def res = new File(dir, 'res')
  if (res.isDirectory() && res.list().length > 0) resDirs << res.path
  def pkg = new groovy.xml.XmlSlurper().parse(new File(dir, 'AndroidManifest.xml')).@package.text()
  def rRef = pkg.replace('.', '/') + '/R$'
  if (jar.exists()) {
    def zf = new ZipFile(jar)
    if (zf.entries().find { !it.directory && new String(zf.getInputStream(it).bytes, 'ISO-8859-1').contains(rRef) }) {
      packages << pkg
    }
    zf.close()
  }
}
project.setResolvedArtifacts(artifacts)

def rDir = new File(target, 'generated-sources/r')
rDir.mkdirs()
def apk = new File(target, 'resources.ap_')
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
           '-M', new File(base, 'src/main/AndroidManifest.xml').path,
           '-I', project.properties['framework.res'],
           '-S', new File(base, 'src/main/res').path]
resDirs.each { cmd += ['-S', it] }
cmd += ['--extra-packages', packages.join(':'), '-J', rDir.path, '-F', apk.path]
def proc = cmd.execute()
def out = new StringBuffer(), err = new StringBuffer()
proc.waitForProcessOutput(out, err)
if (proc.exitValue() != 0) throw new IllegalStateException("aapt failed:\n" + out + err)

def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_merged_manifest=${new File(base, 'src/main/AndroidManifest.xml').path}\n" +
    "android_resource_apk=${apk.path}\n" +
    "android_custom_package=com.drarenor.athena.atn.alibaba\n"

// The class path of the start (README), AARs as their classes.jar.
new File(target, 'classpath.txt').text = artifacts.collect { it.file.path }.join(File.pathSeparator)
