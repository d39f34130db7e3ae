// Puts each AAR's classes.jar (and libs/*.jar) on the class paths, makes the libraries' R classes
// with Debian's aapt and writes Robolectric's test_config.properties.
import java.util.zip.ZipFile
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def target = new File(project.build.directory)
def jar = new DefaultArtifactHandler('jar')
jar.addedToClasspath = true
def resDirs = [], packages = [], extra = []
project.artifacts.findAll { it.type == 'aar' }.each { aar ->
    def dir = new File(target, "aar/${aar.groupId}-${aar.artifactId}")
    if (!dir.exists()) {
        new ZipFile(aar.file).withCloseable { zip ->
            zip.entries().findAll { !it.directory }.each { entry ->
                def out = new File(dir, entry.name)
                out.parentFile.mkdirs()
                out.withOutputStream { it << zip.getInputStream(entry) }
            }
        }
        // aapt of API 29 reads neither <id name=…/> nor the API 31 attribute android:lStar.
        def res = new File(dir, 'res')
        if (res.exists()) res.eachFileRecurse { file ->
            if (file.name.endsWith('.xml') && file.parentFile.name.startsWith('values')) {
                file.text = file.text.replaceAll(/<id name=/, '<item type="id" name=')
                    .replaceAll(/\s*<attr name="android:lStar"\s*\/>/, '')
            }
        }
    }
    packages << (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
    if (new File(dir, 'res').list()) resDirs << new File(dir, 'res').path
    new File(dir, 'libs').listFiles()?.each { lib ->
        def artifact = new DefaultArtifact(aar.groupId, aar.artifactId + '-' + lib.name - '.jar', aar.version, aar.scope, 'jar', null, jar)
        artifact.file = lib
        extra << artifact
    }
    aar.file = new File(dir, 'classes.jar')
    aar.artifactHandler = jar
}
project.resolvedArtifacts = new LinkedHashSet(project.artifacts + extra)

def gen = new File(target, 'generated-sources/r')
gen.mkdirs()
// Robolectric reads the manifest packaged in the resources: the app's, with the stand-ins'
// entries (stubs/android) merged in as a library's would be.
def manifest = new File(project.basedir, 'src/main/AndroidManifest.xml')
def stubEntries = new File(project.basedir, 'stubs/android/AndroidManifest.xml').text =~ /(?s)<application>(.*)<\/application>/
def merged = new File(target, 'AndroidManifest.xml')
merged.text = manifest.text.replace('</application>', stubEntries[0][1] + '</application>')
def apk = new File(target, 'resources.ap_')
def command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', merged.path,
               '-S', new File(project.basedir, 'src/main/res').path] + resDirs.collectMany { ['-S', it] } +
              ['-I', '/usr/share/android-framework-res/framework-res.apk', '-F', apk.path, '-J', gen.path,
               '--extra-packages', packages.unique().join(':')]
def aapt = command.execute()
aapt.consumeProcessOutput(System.out, System.err)
if (aapt.waitFor() != 0) throw new IllegalStateException('aapt failed')
// The app's R is hand-written. Core's ColorStateListInflaterCompat still names the dropped
// android:lStar: it reads the library's own lStar attribute in its place.
new File(gen, 'com/dramelio/j/R.java').delete()
def coreR = new File(gen, 'androidx/core/R.java')
coreR.text = coreR.text.replaceFirst(/public static final int ColorStateListItem_lStar = (\d+);/,
    '$0\n        public static final int ColorStateListItem_android_lStar = $1;')
project.addCompileSourceRoot(gen.path)

def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_merged_manifest=${merged.path}\nandroid_resource_apk=${apk.path}\nandroid_custom_package=com.dramelio.j\n"
