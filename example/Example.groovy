/*
 * What a caller of smart-common does: reads a table's metadata for code generation, writes a QR
 * code and a captcha, and prints the pinyin of some text. Run from the project root, after the
 * build and with MariaDB started (see README):
 *   mvn -q compile exec:java -Dexec.mainClass=groovy.ui.GroovyMain -Dexec.args="example/Example.groovy TABLE TEXT"
 */
import com.smart.common.ResultJSON
import com.smart.common.codegen.DbHelper
import com.smart.common.util.CheckCode
import com.smart.common.util.PinYinHelper
import com.smart.common.util.QRCodeUtils
import com.smart.common.util.SaasCheckCodeUtils

if (args.length < 2) {
    println 'usage: Example.groovy TABLE TEXT'
    return
}
String table = args[0], text = args[1]

// 表元数据，读取 grails-app/conf/application.yml 中的数据源
DbHelper db = new DbHelper()
ResultJSON res = db.queryTableInfo(table)
if (res.success) {
    println "table ${table}: ${res.jsonMap.tableComment}"
    res.jsonMap.colInfo.each { println "  ${it}" }
} else {
    println "error: ${res.msg}"
}
db.closeConn()

new File('qrcode.png').withOutputStream { QRCodeUtils.qrCode(text, 200, it) }
println 'QR code written to qrcode.png'

CheckCode code = SaasCheckCodeUtils.getDefaultCode()
new File('captcha.jpg').bytes = code.byteArrayOutputStream.toByteArray()
println "captcha ${code.codeText} written to captcha.jpg"

println "pinyin: ${PinYinHelper.stringPinYin(text)}"
println "first letters: ${PinYinHelper.stringFirstLetter(text)}"
