// The Android build steps that Maven lacks, run at generate-sources: puts each AAR's classes on the
// class path, compiles the resources with aapt, checks the committed R.java against aapt's ids, writes
// the libraries' R classes and Robolectric's test_config.properties.
import java.util.zip.ZipFile

def base = project.basedir
def out = new File(project.build.directory)
def framework = project.properties['android.jar']

def unzip = { File zip, File dest ->
    new ZipFile(zip).withCloseable { z ->
        z.entries().findAll { !it.directory }.each { e ->
            def f = new File(dest, e.name)
            f.parentFile.mkdirs()
            f.withOutputStream { it << z.getInputStream(e) }
        }
    }
}
def run = { List<String> command ->
    def process = command.execute()
    def text = new StringBuilder()
    process.consumeProcessOutput(text, text)
    if (process.waitFor() != 0) throw new IllegalStateException("${command[0]} failed:\n$text")
    text.toString()
}

// aapt 10 knows API 29: it reads neither aapt2's <id name=""/> nor framework attributes added later.
def publicAttrs = run(['aapt', 'dump', 'resources', framework]).readLines().findResults {
    def m = it =~ /spec resource 0x\w+ android:attr\/(\w+): flags=0x40000000/
    m ? m[0][1] : null
} as Set

def libraries = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(out, "aars/${a.artifactId}-${a.version}")
    if (!dir.exists()) {
        unzip(a.file, dir)
        def res = new File(dir, 'res')
        if (res.exists()) res.eachDirMatch(~/.*-v(3\d)/) { it.deleteDir() }
        if (res.exists()) res.eachFileRecurse { f ->
            if (!f.name.endsWith('.xml') || !f.parentFile.name.startsWith('values')) return
            def text = f.text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                .replaceAll(/<attr name="android:(\w+)"\s*\/>/) { all, name -> name in publicAttrs ? all : '' }
            f.text = text
        }
    }
    def jars = [new File(dir, 'classes.jar')] + (new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') } ?: [])
    def classes = jars[0]
    if (jars.size() > 1) {
        classes = new File(dir, 'classes')
        if (!classes.exists()) jars.each { unzip(it, classes) }
    }
    a.file = classes
    a.artifactHandler.addedToClasspath = true
    if (new File(dir, 'res').exists()) libraries << dir
}

def aaptDir = new File(out, 'aapt')
new File(aaptDir, 'gen').mkdirs()
def manifest = new File(base, 'src/main/AndroidManifest.xml')
def resources = new File(aaptDir, 'resources.ap_')
def command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-crunch', '-M', manifest.path, '-I', framework,
               '-J', new File(aaptDir, 'gen').path, '-F', resources.path, '--output-text-symbols', aaptDir.path,
               '-S', new File(base, 'src/main/res').path]
libraries.each { command += ['-S', new File(it, 'res').path] }
run(command)

// Merged symbols, as "type name" -> the rest of the R.txt line.
def symbols = [:]
new File(aaptDir, 'R.txt').eachLine { line ->
    def (kind, type, name) = line.split(' ', 4)
    symbols["$type $name"] = line
}

def committed = new File(base, 'src/main/java/live/agentjack/noqueueeats/driver/R.java').text
def type = null
committed.eachLine { line ->
    def t = line =~ /class (\w+) \{/
    if (t) type = t[0][1]
    def f = line =~ /static int (\w+) = (0x\w+);/
    if (f && symbols["$type ${f[0][1]}"] != "int $type ${f[0][1]} ${f[0][2]}") {
        throw new IllegalStateException("R.$type.${f[0][1]} is ${f[0][2]} in R.java but aapt gave: ${symbols["$type ${f[0][1]}"]}")
    }
}

// Each library package gets an R with the merged ids of the symbols its R.txt names.
def packages = [:].withDefault { new TreeMap() }
libraries.each { dir ->
    def rtxt = new File(dir, 'R.txt')
    if (!rtxt.exists() || rtxt.length() == 0) return
    def pkg = (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
    rtxt.eachLine { line ->
        def (kind, t, name) = line.split(' ', 4)
        def merged = symbols["$t $name"] ?: line
        def value = merged.split(' ', 4)[3]
        packages[pkg].computeIfAbsent(t) { new TreeMap() }[name] = "public static $kind $name = ${kind == 'int[]' ? "new int[] $value" : value};"
    }
}
def rDir = new File(out, 'generated-sources/r')
packages.each { pkg, types ->
    def file = new File(rDir, pkg.replace('.', '/') + '/R.java')
    file.parentFile.mkdirs()
    file.text = "package $pkg;\n\npublic final class R {\n" + types.collect { t, fields ->
        "  public static final class $t {\n" + fields.values().collect { "    $it\n" }.join() + "  }\n"
    }.join() + "}\n"
}
project.addCompileSourceRoot(rDir.path)

def config = new File(out, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_merged_manifest=${manifest.path}\nandroid_resource_apk=${resources.path}\n" +
    "android_custom_package=live.agentjack.noqueueeats.driver\n"
