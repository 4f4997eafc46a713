/*
 * File extensions for recursive delete, recursive size and lookup of a direct child by name, each
 * paired with a plain function that takes the File.
 */
package app.utils2

import java.io.File

fun File.deleteDir(): Boolean {
    return if (this.isDirectory) {
        val children = this.listFiles()
        if (children != null) {
            for (child in children) {
                // Returns false at the first child it cannot delete, leaving the remaining entries
                // in place.
                if (!child.deleteDir()) {
                    return false
                }
            }
            this.delete()
        } else false
    } else {
        this.deleteFile()
    }
}

@JvmName("deleteDirOf")
fun deleteDir(dir: File): Boolean = dir.deleteDir()

fun File.deleteFile(): Boolean {
    return if (this.isFile) {
        if (this.exists()) this.delete() else true
    } else false
}

//获取文件/文件夹大小
fun File.getFolderSize(): Long {
    // Missing or unlistable paths count as 0.
    return if (this.isFile) this.length() else this.listFiles()?.sumOf { it.getFolderSize() } ?: 0
}

@JvmName("getFolderSizeOf")
fun getFolderSize(file: File): Long = file.getFolderSize()

//根据文件名查找文件
fun File.findFileByName(fileName: String): File? {
    var ret: File? = null
    this.listFiles()?.forEach {
        if (it.name == fileName) {
            ret = it
            return@forEach
        }
    }
    return ret
}

@JvmName("findFileByNameIn")
fun findFileByName(dir: File, fileName: String): File? = dir.findFileByName(fileName)
