package com.melledor.common.entity

/**
 * One word card of the word lesson. No caller reads its fields yet.
 */
class WordCard
