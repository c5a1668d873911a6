// Stand-in for com.google.api.services.drive.Drive (Google Drive API v3 client, google-api-services-drive):
// Google Drive can't be reached here, so the files live in a local folder of the device instead
// (app_drive/<account>/<space>/<file id>/<file name>). It replaces the served class by the same name;
// the served model classes (File, FileList), FileContent and GoogleAccountCredential are used as they are.
// Only what the app calls: files().create(...).setFields(...), list().setOrderBy/setSpaces, get, delete.
package com.google.api.services.drive

import android.content.Context
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.http.AbstractInputStreamContent
import com.google.api.client.http.HttpRequestInitializer
import com.google.api.client.http.HttpTransport
import com.google.api.client.json.JsonFactory
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.OutputStream
import java.util.UUID

/** Stand-in for Drive: saves, lists, gets and deletes the selected account's files in a folder on the device */
class Drive private constructor(private val credential: GoogleAccountCredential) {

    class Builder(transport: HttpTransport, jsonFactory: JsonFactory, private val initializer: HttpRequestInitializer) {
        fun setApplicationName(applicationName: String?): Builder = this
        fun build(): Drive = Drive(initializer as GoogleAccountCredential)
    }

    /** The account's folder (with no account selected, fails at request time, as Drive does) */
    private fun accountDir(): File {
        val name = credential.selectedAccountName ?: throw IOException("No account selected")
        return File(credential.context.getDir("drive", Context.MODE_PRIVATE), name)
    }

    /** The file with id (in whichever space) */
    private fun find(fileId: String?): File =
        accountDir().listFiles()?.map { File(it, fileId.toString()) }?.firstOrNull { it.isDirectory }
            ?.listFiles()?.firstOrNull() ?: throw FileNotFoundException("File not found: $fileId")

    private fun metadata(file: File) = com.google.api.services.drive.model.File().setId(file.parentFile!!.name).setName(file.name)

    fun files() = Files()

    inner class Files {
        fun create(content: com.google.api.services.drive.model.File, mediaContent: AbstractInputStreamContent) = Create(content, mediaContent)
        fun list() = List()
        fun get(fileId: String?) = Get(fileId)
        fun delete(fileId: String?) = Delete(fileId)

        /** Saves the file under a new id (the first of parents is the space, "drive" by default) */
        inner class Create(private val content: com.google.api.services.drive.model.File, private val mediaContent: AbstractInputStreamContent) {
            private var fields: String? = null
            fun setFields(fields: String?): Create = apply { this.fields = fields }
            fun execute(): com.google.api.services.drive.model.File {
                val space = content.parents?.firstOrNull() ?: "drive"
                val dir = File(accountDir(), "$space/" + UUID.randomUUID().toString().replace("-", ""))
                if (!dir.mkdirs()) throw IOException("Cannot create $dir")
                val file = File(dir, content.name ?: "Untitled")
                file.outputStream().use { mediaContent.writeTo(it) }
                val created = metadata(file)
                return if (fields == "id") com.google.api.services.drive.model.File().setId(created.id) else created
            }
        }

        /** The files in space (ordered as orderBy says: "name" / "name desc") */
        inner class List {
            private var orderBy: String? = null
            private var spaces = "drive"
            fun setOrderBy(orderBy: String?): List = apply { this.orderBy = orderBy }
            fun setSpaces(spaces: String): List = apply { this.spaces = spaces }
            fun execute(): com.google.api.services.drive.model.FileList {
                var files = spaces.split(",").flatMap { File(accountDir(), it.trim()).listFiles()?.toList() ?: emptyList() }
                    .mapNotNull { it.listFiles()?.firstOrNull() }.map { metadata(it) }
                if (orderBy?.startsWith("name") == true) files = files.sortedBy { it.name }
                if (orderBy?.endsWith(" desc") == true) files = files.reversed()
                return com.google.api.services.drive.model.FileList().setFiles(files)
            }
        }

        inner class Get(private val fileId: String?) {
            fun execute(): com.google.api.services.drive.model.File = metadata(find(fileId))
            fun executeMediaAndDownloadTo(outputStream: OutputStream) {
                find(fileId).inputStream().use { it.copyTo(outputStream) }
            }
        }

        inner class Delete(private val fileId: String?) {
            fun execute(): Void? {
                if (!find(fileId).parentFile!!.deleteRecursively()) throw IOException("Cannot delete $fileId")
                return null
            }
        }
    }
}
