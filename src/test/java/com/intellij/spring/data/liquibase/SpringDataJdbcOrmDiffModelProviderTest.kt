/*
 * Checks the diff-model provider against the fixture classes, using one shared project and a MySQL
 * context. Attributes are read through a helper that covers both declared fields and the columns
 * getColumnAttributes derives. Each test states the expected names, types, constraints, keys and
 * strategies.
 */
package com.intellij.spring.data.liquibase

import com.intellij.jpa.jpb.model.core.model.dbtype.DbType
import com.intellij.jpa.jpb.model.model.ArrayDatatype
import com.intellij.jpa.jpb.model.model.Datatypes.BasicDatatype
import com.intellij.jpa.jpb.model.model.IdGeneratedStrategy.*
import com.intellij.liquibase.orm.*
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClass
import com.intellij.spring.data.jdbc.orm.model.SpringDataJdbcOrmEntity
import kotlin.test.*

class SpringDataJdbcOrmDiffModelProviderTest {
  // Author, Money, Shelf and Broken aren't listed, so Book.author and Book.price stay plain
  // columns. Shelf still resolves through the class path, and MoneyToString is the only converter
  // found.
  private val project =
    Project(Book::class.java, Chapter::class.java, Cover::class.java, Edition::class.java, Review::class.java, MoneyToString::class.java)
  private val provider = SpringDataJdbcOrmDiffModelProvider()
  private val mysql = LiquibaseGenerationContext(project, DbType.MYSQL)

  // The class need not be in the project list, as with Author and Broken.
  private inline fun <reified T> entity() = SpringDataJdbcOrmEntity(PsiClass(project, T::class.java))

  // Declared fields are searched before derived columns. So shelf returns the embedded field
  // itself, while Cover's book and Chapter's book_key exist only as back-reference columns.
  private inline fun <reified T> attribute(name: String) =
    (entity<T>().attributes + provider.getColumnAttributes(project, entity<T>(), DbType.MYSQL)).first { it.name == name }

  @Test
  fun namingStrategy() = assertEquals("published_on", provider.getNamingStrategy(project, null).toPhysicalName("publishedOn"))

  @Test
  fun idGeneration() = with(provider) {
    // An @Sequence id is expected to use SEQUENCE. A plain id expects IDENTITY when the database
    // auto-increments and SEQUENCE when it doesn't, and a non-id field expects NONE.
    assertEquals(SEQUENCE, getIdGenerationStrategy(attribute<Book>("id"), true))
    assertEquals(IDENTITY, getIdGenerationStrategy(attribute<Review>("id"), true))
    assertEquals(SEQUENCE, getIdGenerationStrategy(attribute<Review>("id"), false))
    assertEquals(NONE, getIdGenerationStrategy(attribute<Book>("title"), true))
  }

  @Test
  fun columnConstraints() = with(provider) {
    // An id, a back reference from a one-to-one owner and a primitive Int are expected to be not
    // null; a nullable String is not.
    assertTrue(isNotNull(attribute<Review>("id")) && isNotNull(attribute<Cover>("book")) && isNotNull(attribute<Book>("pages")))
    assertFalse(isNotNull(attribute<Book>("title")))
    // A one-to-one back reference is expected to be unique; a list's key column is not.
    assertTrue(isUnique(attribute<Cover>("book")))
    assertFalse(isUnique(attribute<Chapter>("book_key")))
  }

  @Test
  fun foreignKeys() {
    fun keys(entity: SpringDataJdbcOrmEntity) =
      provider.getForeignKeys(mysql, entity).map { "${it.foreignKeyColumns} ${it.pkTable.name} ${it.primaryKeyColumns}" }
    assertEquals(listOf("[book] book [id]"), keys(entity<Cover>()))
    assertEquals(listOf("[author] writer [id]"), keys(entity<Book>()))
    // Each key reads as its columns, the referenced table and that table's columns; Review's key
    // comes from Edition's embedded id.
    assertEquals(listOf("[edition_isbn, edition_number] edition [isbn, number]"), keys(entity<Review>()))
    // Broken, whose references point at Money and at a WriterReference subtype, is expected to
    // throw.
    assertFailsWith<IllegalArgumentException> { keys(entity<Broken>()) }
  }

  @Test
  fun uniqueConstraints() = with(provider) {
    assertEquals(setOf("book"), getUniqueConstraints(mysql, "cover", entity<Cover>(), emptyList()).single().columnNames)
    assertEquals(emptyList(), getUniqueConstraints(mysql, "cover", null, emptyList()))
  }

  @Test
  fun sequences() = with(provider) {
    val entities = listOf(entity<Book>(), entity<Author>())
    // Book's sequence is expected under its table's schema, and Author's under the schema given on
    // @Sequence.
    assertEquals(listOf("library.book_seq", "people.author_seq"),
                 getSequences(project, entities, DbType.HSQL, null).map { "${it.schema.name}.${it.name}" })
    // Broken's @Sequence names no sequence and is expected to throw.
    assertFailsWith<IllegalArgumentException> { getSequences(project, listOf(entity<Broken>()), DbType.HSQL, null) }
    assertEquals(emptyList(), getSequences(project, entities, DbType.MYSQL, null))
  }

  @Test
  fun columnNames() =
    assertEquals(listOf("shelf_room", "shelf_row_no"), provider.getColumnNames(project, entity<Book>(), attribute<Book>("shelf")))

  @Test
  fun columnTypes() {
    fun type(name: String, context: LiquibaseGenerationContext = mysql) = provider.getJavaType(context, null, attribute<Book>(name))
    val string = DatatypeJavaType(BasicDatatype.String, 255)
    // On MySQL, a String, an enum and Money (converted through MoneyToString) all expect String of
    // length 255. An unlisted database such as H2 expects no length.
    assertEquals(listOf(string, string, string), listOf(type("title"), type("genre"), type("price")))
    assertEquals(DatatypeJavaType(BasicDatatype.String, null), type("title", LiquibaseGenerationContext(project, DbType("H2"))))
    val array = DatatypeJavaType(ArrayDatatype("java.lang.String[]", BasicDatatype.String), null)
    assertEquals(listOf(array, array), listOf(type("tags"), type("keywords")))
    // AggregateReference<Author, Long> expects its Long id type.
    assertEquals(DatatypeJavaType(BasicDatatype.Long, null), type("author"))
    assertFailsWith<IllegalArgumentException> { provider.getJavaType(mysql, null, attribute<Broken>("writer")) }
    // Without MoneyToString in the project, Money is expected to be UnknownType.
    assertEquals(UnknownType(Money::class.java.name), type("price", LiquibaseGenerationContext(Project(), DbType.MYSQL)))
  }
}
