// Maven puts no AAR on a class path: this unpacks each AAR's classes into the output folder (the
// test-scope ones into the test output), makes R and the resource package with Debian's aapt, and
// tells Robolectric where they are.
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import javax.tools.ToolProvider

def target = new File(project.build.directory)
def classes = new File(project.build.outputDirectory)
def testClasses = new File(project.build.testOutputDirectory)
def manifest = new File(project.basedir, 'src/main/AndroidManifest.xml')
def apk = new File(target, 'resources.ap_')
def gen = new File(target, 'generated-sources/r')
def resDirs = [new File(project.basedir, 'src/main/res')]
def packages = [] as LinkedHashSet

def unjar = { InputStream input, File dir ->
    def zip = new ZipInputStream(input)
    for (def e = zip.nextEntry; e != null; e = zip.nextEntry) {
        if (e.directory || e.name.startsWith('META-INF/')) continue
        def out = new File(dir, e.name)
        out.parentFile.mkdirs()
        out.withOutputStream { it << zip }
    }
}

project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def test = a.scope == 'test'
    def out = new File(target, "aar/${a.artifactId}")
    def zip = new ZipFile(a.file)
    zip.entries().each { e ->
        if (e.directory) return
        if (e.name == 'classes.jar' || (e.name.startsWith('libs/') && e.name.endsWith('.jar'))) {
            unjar(zip.getInputStream(e), test ? testClasses : classes)
        } else if (!test && (e.name.startsWith('res/') || e.name == 'AndroidManifest.xml')) {
            def f = new File(out, e.name)
            f.parentFile.mkdirs()
            f.withOutputStream { it << zip.getInputStream(e) }
        }
    }
    zip.close()
    if (new File(out, 'res').isDirectory()) {
        resDirs << new File(out, 'res')
        packages << (new File(out, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
    }
}

gen.mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest.path,
           '-I', '/usr/share/android-framework-res/framework-res.apk', '-J', gen.path, '-F', apk.path]
resDirs.each { cmd += ['-S', it.path] }
if (packages) cmd += ['--extra-packages', packages.join(':')]
def aapt = new ProcessBuilder(cmd).inheritIO().start()
if (aapt.waitFor() != 0) throw new IllegalStateException('aapt failed: ' + cmd.join(' '))

def sources = []
gen.eachFileRecurse { if (it.name.endsWith('.java')) sources << it.path }
classes.mkdirs()
if (ToolProvider.systemJavaCompiler.run(null, null, null, (['-nowarn', '-d', classes.path] + sources) as String[]) != 0)
    throw new IllegalStateException('javac failed on R')

def config = new File(testClasses, 'com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_merged_manifest=${manifest.path}\nandroid_resource_apk=${apk.path}\n" +
        "android_custom_package=com.drasarix.tag.igstagconfig\n"
