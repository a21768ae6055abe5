/*
 * Fixture classes covering each mapping case: table and schema names, sequences, embedded values
 * with prefixes and @Column, a writing converter, aggregate references, one-to-one, list and set
 * associations, and an embedded id.
 */
package com.intellij.spring.data.liquibase

import org.springframework.core.convert.converter.Converter
import org.springframework.data.annotation.Id
import org.springframework.data.convert.WritingConverter
import org.springframework.data.jdbc.core.mapping.AggregateReference
import org.springframework.data.relational.core.mapping.*
import org.springframework.data.relational.core.mapping.Embedded.OnEmpty.USE_NULL

/**
 * The table name falls back to book, and the schema library is the one the tests expect on
 * book_seq.
 */
@Table(schema = "library")
class Book(
  @Id @Sequence("book_seq") val id: Long?,
  val title: String?,
  val pages: Int,
  val genre: Genre?,
  val tags: Array<String>,
  val keywords: List<String>,
  val author: AggregateReference<Author, Long>,
  @Embedded(onEmpty = USE_NULL, prefix = "shelf_") val shelf: Shelf?,
  val price: Money?,
  val chapters: List<Chapter>,
  val cover: Cover?
)

enum class Genre { NOVEL }

/**
 * Embedded into Book with prefix shelf_, this gives the columns shelf_room and shelf_row_no.
 */
class Shelf(val room: String, @Column("row_no") val row: Int)

class Money(val cents: Long)

/**
 * Lets Book.price map to String: getConvertedType(Money) returns java.lang.String.
 */
@WritingConverter
class MoneyToString : Converter<Money, String> {
  override fun convert(source: Money) = source.cents.toString()
}

@Table("writer")
class Author(@Id @Sequence(sequence = "author_seq", schema = "people") val id: Long?)

@Table
class Chapter

@Table
class Cover

/**
 * Because the id is embedded, Review's back reference gets the columns edition_isbn and
 * edition_number.
 */
@Table
class Edition(@Id @Embedded(onEmpty = USE_NULL) val id: EditionKey, val reviews: Set<Review>)

class EditionKey(val isbn: String, val number: Int)

@Table
class Review(@Id val id: Long?)

/** For the tests only. */
class Broken(@Id @Sequence val id: Long?, val owner: AggregateReference<Money, Long>, val writer: WriterReference)

/**
 * A subtype of AggregateReference, used by Broken.writer.
 */
interface WriterReference : AggregateReference<Author, Long>
